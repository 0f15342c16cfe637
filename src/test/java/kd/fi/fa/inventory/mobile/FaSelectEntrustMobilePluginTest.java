/*
 * Tests the mobile entrust picker. setUp logs Li in with org 0 and stores Wang, an inventory task
 * and three records on new cards. C1 is "done" (state A, difference 0) and already entrusted to
 * Li. C2 is "loss" (state A, difference -2). C3 is "pending" (state B). open passes the three
 * record ids as one bracketed, comma-separated string under "recordid". The tests check the listed
 * rows, the delegate F7, what submit stores and sends, and which form each row tap opens.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaSelectEntrustMobilePluginTest {

    private DynamicObject me;
    private DynamicObject delegate;
    private DynamicObject task;
    private DynamicObject done;
    private DynamicObject loss;
    private DynamicObject pending;

    @BeforeEach
    void setUp() {
        Host.reset();
        me = Store.put("bos_user", "name", "Li");
        delegate = Store.put("bos_user", "name", "Wang");
        Host.login((Long) me.getPkValue(), "Li", 0L);
        task = Store.put("fa_inventory_task");
        done = record("C1", "A", 0);
        loss = record("C2", "A", -2);
        pending = record("C3", "B", 0);
        // An entrust of C1 to Li already exists before submit.
        Store.put("fa_inventory_entrust", "recordid", done.getPkValue(), "consignee", me);
    }

    /** An inventory record of a new card, and the backlog item of the same id. */
    private DynamicObject record(String number, String state, int difference) {
        DynamicObject card = Store.put("fa_card_real", "number", number, "assetname", "Desk " + number);
        DynamicObject record = Store.put("fa_inventory_record", "realcard", card, "inventorystate", state,
            "difference", difference, "inventorytask", task, "reason", "lost in move");
        // The backlog item takes the record's id, so the test can fetch it by an entrust's
        // recordid.
        Store.put("fa_inventory_backlog", "id", record.getPkValue(), "realcard", card);
        return record;
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_mobile_selectentrust");
        parameter.setCustomParam("recordid",
            "[" + done.getPkValue() + "," + loss.getPkValue() + "," + pending.getPkValue() + "]");
        return Host.openForm(parameter, null, new FaSelectEntrustMobilePlugin());
    }

    @Test
    void submitEntrustsTheListedRecordsToTheChosenPerson() {
        FormView form = open();
        // Rows are expected in reverse order of the passed ids: C3, C2, C1.
        assertEquals(List.of("C3", "C2", "C1"),
            form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("assetnumber")).toList());
        // The delegate F7 is expected to offer only Wang, not the logged-in Li.
        assertEquals(List.of(delegate.getPkValue()),
            Host.choices(Host.openF7(form, "selectman", -1)).stream().map(DynamicObject::getPkValue).toList());

        // Submitting before a delegate is chosen throws KDBizException.
        KDBizException e = assertThrows(KDBizException.class, () -> Host.click(form, "submit"));
        assertEquals("请先指定委托人。", e.getMessage());
        Host.setValue(form, "selectman", delegate);
        Host.click(form, "submit");

        List<DynamicObject> entrusts = Store.all("fa_inventory_entrust");
        // Three entrusts in all, though C1 had one before, and each names Li as consignor and Wang
        // as consignee, so C1's earlier entrust is expected to be replaced or updated, not added
        // to.
        assertEquals(3, entrusts.size());
        for (DynamicObject entrust : entrusts) {
            assertEquals(me.getPkValue(), entrust.getDynamicObject("consignor").getPkValue());
            assertEquals(delegate.getPkValue(), entrust.getDynamicObject("consignee").getPkValue());
            assertEquals(task.getPkValue(), entrust.getDynamicObject("inventorytask").getPkValue());
            DynamicObject backlog = Store.get("fa_inventory_backlog", entrust.get("recordid"));
            // Each backlog item is expected to point back to the entrust of its record.
            assertEquals(entrust.getPkValue(), backlog.getDynamicObject("inventoryentrust").getPkValue());
        }
        List<DynamicObject> messages = Store.all("wf_msg_message");
        assertEquals(1, messages.size());
        // A single message goes to Wang, naming Li and the count of 3.
        assertEquals("Li将3个资产委托给您盘点，请及时处理。", messages.get(0).getString("content"));
        assertEquals(List.of(delegate.getPkValue()), messages.get(0).get("userids"));
        assertEquals("委托成功。", form.getNotifications().get(0));
        // After the success notice the inventory page opens.
        assertEquals("fa_mobile_inventpage", form.getShownForms().get(0).getFormId());
    }

    @Test
    void tappingARowOpensTheFormOfItsState() {
        FormView form = open();
        // Tapping C3 (state B) opens the detail form with its record id. C2 (difference -2) opens
        // the loss form with its reason. C1 opens the success form with its record id.
        Host.clickRow(form, "entryentity", 0);
        Host.clickRow(form, "entryentity", 1);
        Host.clickRow(form, "entryentity", 2);
        List<FormShowParameter> shown = form.getShownForms();
        assertEquals("fa_mobile_inventdetail", shown.get(0).getFormId());
        assertEquals(String.valueOf(pending.getPkValue()), shown.get(0).getCustomParam("recordid"));
        assertEquals("fa_mobile_inventloss", shown.get(1).getFormId());
        assertEquals("lost in move", shown.get(1).getCustomParam("detailreason"));
        assertEquals("fa_mobile_inventsuccess", shown.get(2).getFormId());
        assertEquals(String.valueOf(done.getPkValue()), shown.get(2).getCustomParam("recordid"));
    }
}
