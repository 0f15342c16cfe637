/*
 * Tests FaEngineerBillEditPlugin on the engineering bill. Setup builds group G over orgs A and B,
 * with asset unit U under A. A's main book in CNY is in period 202601, and the user's permission
 * is granted on U. The tests cover switching the business type, row totals, the orgs, cards, cost
 * centres and departments each F7 offers, and submit validation. Each new or edited bill is opened
 * with BillShowParameter through open().
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaEngineerBillEditPluginTest {

    private static final long USER = 1001L;
    private DynamicObject orgA;
    private DynamicObject unit;

    /** Group G over org A (main book in CNY, period January 2026) and org B; asset unit U under A. */
    @BeforeEach
    void given() {
        Host.reset();
        DynamicObject group = Store.put("bos_org", "number", "G", "name", "G");
        orgA = Store.put("bos_org", "number", "A", "name", "A", "parent", group);
        Store.put("bos_org", "number", "B", "name", "B", "parent", group);
        unit = Store.put("bos_org", "number", "U", "name", "U", "parent", orgA);
        Store.put("bos_user", "id", USER, "name", "Li");
        // The permission is granted on U, not on A, and it is what limits the assetunit F7 to U.
        Store.put("perm_userperm", "user", USER, "org", unit, "entitynum", "fa_engineeringbill", "permitem", "47156aff000000ac");
        Host.login(USER, "Li", orgA.getLong("id"));
        Store.put("bd_currency", "id", 1L, "number", "CNY");
        Store.put("fa_period", "id", 202601L, "begindate", Date.valueOf("2026-01-01"), "enddate", Date.valueOf("2026-12-31"));
        // The main book's base currency is what a new bill takes as basecurrency, and its period
        // 202601 bounds the bizdate checked later.
        Store.put("fa_assetbook", "org", orgA, "ismainbook", true, "curperiod", 202601L, "basecurrency", 1L);
    }

    private static FormView open(OperationStatus status, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fa_engineeringbill");
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        return Host.openForm(parameter, null, new FaEngineerBillEditPlugin());
    }

    private static List<Object> choices(FormView view, String field, int row) {
        return Host.choices(Host.openF7(view, field, row)).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void switchingTheBusinessTypeAsksAndClearsTheOtherEntry() {
        FormView view = open(OperationStatus.ADDNEW, null);
        IDataModel model = view.getModel();
        assertEquals(1L, ((DynamicObject) model.getValue("basecurrency")).getPkValue());
        // A new bill shows neither entry's detail panel until a business type is chosen.
        assertFalse(view.isVisible("assetsinfo_detailadd"));
        model.createNewEntryRow("assetsentrychange");

        // Switching the type while the other entry has a row asks for confirmation. OK clears that
        // entry and shows the add-detail panel.
        Host.setValue(view, "businesstype", "0");
        assertEquals("切换业务类型将清空分录数据，请确认是否切换", view.getMessages().get(0));
        Host.answerConfirm(view, MessageBoxResult.OK);
        assertTrue(view.isVisible("assetsinfo_detailadd"));
        assertFalse(view.isVisible("assetsinfo_detailchange"));
        assertEquals(0, model.getEntryRowCount("assetsentrychange"));

        Host.setValue(view, "businesstype", "1");
        // Cancel restores the previous type "0" and leaves no confirm pending.
        Host.answerConfirm(view, MessageBoxResult.Cancel);
        assertEquals("0", model.getValue("businesstype"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void rowsSumTheirCostsAndTakeTheCategoryUnit() {
        Store.put("bd_measureunits", "id", 7L, "number", "pcs");
        DynamicObject category = Store.put("fa_assetcategory", "number", "C", "unit", 7L);
        FormView view = open(OperationStatus.ADDNEW, null);
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("assetsentryadd");
        model.setValue("constractamount", new BigDecimal("100"), row);
        model.setValue("materialamount", new BigDecimal("20.5"), row);
        model.setValue("otheramount", new BigDecimal("5"), row);
        // The total is the sum of the three cost fields: 100 + 20.5 + 5 = 125.5.
        assertEquals(0, new BigDecimal("125.5").compareTo(new BigDecimal(model.getValue("totalamount", row).toString())));
        model.setValue("new_assetcat", category.getPkValue(), row);
        // Choosing an asset category fills the row unit from the category's unit.
        assertEquals(7L, ((DynamicObject) model.getValue("new_unit", row)).getPkValue());
    }

    @Test
    void pickersOfferWhatTheBillMayUse() {
        // Among these cards, only R1 is offered later. R2 is taken by row 0, L comes from a lease
        // contract, D has bizstatus DELETE and K is a backup (isbak true).
        DynamicObject ready = Store.put("fa_card_real", "number", "R1", "org", orgA, "isbak", false, "bizstatus", "READY",
            "billstatus", "C", "sourceflag", "IMPORT");
        DynamicObject chosen = Store.put("fa_card_real", "number", "R2", "org", orgA, "isbak", false, "bizstatus", "READY",
            "billstatus", "C");
        Store.put("fa_card_real", "number", "L", "org", orgA, "isbak", false, "bizstatus", "READY", "billstatus", "C",
            "sourceflag", "LEASECONTRACT");
        Store.put("fa_card_real", "number", "D", "org", orgA, "isbak", false, "bizstatus", "DELETE", "billstatus", "C");
        Store.put("fa_card_real", "number", "K", "org", orgA, "isbak", true, "bizstatus", "READY", "billstatus", "C");
        FormView view = open(OperationStatus.ADDNEW, null);
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("assetsentrychange");
        model.setValue("realcardid", chosen.getPkValue(), row);
        // Picking a card fills the row's bizdate with a date no later than the period's end,
        // 2026-12-31.
        assertEquals(Date.valueOf("2026-12-31").getTime() >= ((java.util.Date) model.getValue("bizdate", row)).getTime(), true);
        model.createNewEntryRow("assetsentrychange");
        assertEquals(Collections.singletonList(ready.getPkValue()), choices(view, "realcardid", 1));
        // The assetunit F7 offers only U, the org with the permission. Once U is set, the org F7
        // also offers only U.
        assertEquals(Collections.singletonList(unit.getPkValue()), choices(view, "assetunit", 0));
        Host.setValue(view, "assetunit", unit.getPkValue());
        assertEquals(Collections.singletonList(unit.getPkValue()), choices(view, "org", 0));
    }

    @Test
    void pickersFollowTheBillsOrgAndASwitchAsksAgainAfterACancel() {
        DynamicObject dept = Store.put("bos_org", "number", "D1", "parent", orgA, "enable", true);
        Store.put("bos_org", "number", "D2", "parent", orgA, "enable", false);
        DynamicObject centre = Store.put("bos_costcenter", "accountorg", orgA, "enable", true);
        Store.put("bos_costcenter", "accountorg", orgA, "enable", false);
        Store.put("bos_costcenter", "accountorg", unit, "enable", true);
        FormView view = open(OperationStatus.ADDNEW, null);
        Host.setValue(view, "assetunit", unit.getPkValue());
        // Row -1 targets the header field. Only the enabled cost centre of org A is offered, not
        // the disabled one and not the one under U.
        assertEquals(List.of(centre.getPkValue()), choices(view, "costcentrer", -1));
        view.getModel().createNewEntryRow("assetsentryadd");
        // The use-department F7 offers only the enabled child of org A.
        assertEquals(List.of(dept.getPkValue()), choices(view, "new_usedepartment", 0));

        // Cancelling a switch to "0" does not suppress the question. Setting "0" again after
        // adding a change row asks again, and OK clears that row.
        Host.setValue(view, "businesstype", "0");
        Host.answerConfirm(view, MessageBoxResult.Cancel);
        view.getModel().createNewEntryRow("assetsentrychange");
        Host.setValue(view, "businesstype", "0");
        Host.answerConfirm(view, MessageBoxResult.OK);
        assertEquals(0, view.getModel().getEntryRowCount("assetsentrychange"));
    }

    @Test
    void submitAsksForTheEntryOfTheBusinessType() {
        FormView view = open(OperationStatus.ADDNEW, null);
        IDataModel model = view.getModel();
        Host.setValue(view, "businesstype", "1");
        Host.answerConfirm(view, MessageBoxResult.OK);
        // Submit checks the entry that the chosen type needs. Type "1" needs at least one change
        // row, then realcardid, then change_originalval, reporting one missing item per attempt.
        OperationResult empty = Host.operate(view, "submit");
        assertEquals("assetsentrychange 至少需要一行。", empty.getMessage());
        int row = model.createNewEntryRow("assetsentrychange");
        assertEquals("realcardid 为必录项。", Host.operate(view, "submit").getMessage());
        model.setValue("realcardid", Store.put("fa_card_real", "number", "R1").getPkValue(), row);
        assertEquals("change_originalval 为必录项。", Host.operate(view, "submit").getMessage());
        // A failed submit leaves the bill at status A. The successful submit saves it at B.
        assertEquals("A", model.getValue("billstatus"));
        model.setValue("change_originalval", new BigDecimal("300"), row);
        assertTrue(Host.operate(view, "submit").isSuccess());
        DynamicObject saved = Store.load("fa_engineeringbill", null).get(0);
        assertEquals("B", saved.getString("billstatus"));

        // A link record from fa_asset_apply marks the saved bill as generated from another bill.
        // Edit then locks businesstype, while a new bill keeps it editable.
        Store.put("botp_bflink", "sourceentity", "fa_asset_apply", "sourceid", 5L, "targetentity", "fa_engineeringbill",
            "targetid", saved.getPkValue());
        assertFalse(open(OperationStatus.EDIT, saved.getPkValue()).isEnabled("businesstype"));
        assertTrue(open(OperationStatus.ADDNEW, null).isEnabled("businesstype"));
        assertEquals("1", saved.getString("businesstype"));
    }
}
