/*
 * Opens FaAssetTransferMobPlugin for one card, whose id is passed as a custom parameter, under a
 * home page that acts as the parent. The first test checks the applier header, the fields filled
 * from the card, and how the receiver sets the receiver department and its picker range. It also
 * checks the edit button, and that save keeps the form open while submit closes it and returns
 * data to the parent. The second test shows that department sharing removes the range.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.fi.fa.business.model.ReturnDataBean;

class FaAssetTransferMobPluginTest {

    private DynamicObject cardOrg;
    private DynamicObject me;
    private DynamicObject receiver;
    private DynamicObject receiverDept;
    private DynamicObject card;
    private DynamicObject place;
    private FormView parent;

    @BeforeEach
    void setUp() {
        Host.reset();
        cardOrg = Store.put("bos_org", "number", "C");
        // An enabled department and a disabled one under the card's org; the disabled C.X is not
        // in the receiver department range.
        receiverDept = Store.put("bos_org", "number", "C.D", "parent", cardOrg, "enable", true);
        Store.put("bos_org", "number", "C.X", "parent", cardOrg, "enable", false);
        // The phone and picture of the logged-in user fill the applier labels and image on the
        // form.
        me = Store.put("bos_user", "name", "Li", "phone", "138", "picturefield", "img/li.png");
        receiver = Store.put("bos_user", "name", "Wang");
        // The receiver's first department entry is what fills receiver_dpt once the receiver is
        // chosen.
        receiver.getDynamicObjectCollection("entryentity").addNew().set("dpt", receiverDept);
        place = Store.put("fa_storeplace", "name", "Room 1");
        // The logged-in user heads this card, which has a store place and an amount of 900.
        card = Store.put("fa_card_real", "number", "R1", "org", cardOrg, "assetunit", cardOrg, "storeplace", place,
            "headuseperson", me, "assetamount", new BigDecimal("900"));
        // Logs in as the card's head user with org 0, so the form's applier is this user.
        Host.login((Long) me.getPkValue(), "Li", 0L);
        // The parent page is the one that receives the ReturnDataBean when submit closes the form.
        parent = Host.openForm("fap_assethomepage", null);
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_asset_transfer");
        parameter.setCustomParam("id", card.getPkValue());
        return Host.openForm(parameter, parent, new FaAssetTransferMobPlugin());
    }

    @Test
    void mobileTransferOfOneCardIsFilledAndSubmitted() {
        FormView form = open();
        assertEquals("Li", form.<Label>getControl("lab_applier_name").getText());
        assertEquals("138", form.<Label>getControl("lab_telephone").getText());
        assertEquals("img/li.png", form.<Image>getControl("img_applier").getUrl());
        assertEquals(place.getPkValue(), ((DynamicObject) form.getModel().getValue("storeplace")).getPkValue());
        assertEquals(cardOrg.getPkValue(), ((DynamicObject) form.getModel().getValue("assetorg")).getPkValue());
        assertEquals(card.getPkValue(), ((DynamicObject) form.getModel().getValue("realcard", 0)).getPkValue());
        // The entry's amount reads 1, not the card's 900.
        assertEquals(1, ((Number) form.getModel().getValue("amount", 0)).intValue());

        Host.setValue(form, "receiver", receiver);
        assertEquals(receiverDept.getPkValue(), ((DynamicObject) form.getModel().getValue("receiver_dpt")).getPkValue());
        // The header picker, row -1, gets the allowed department ids as its "range" custom
        // parameter.
        assertEquals(List.of(receiverDept.getPkValue()),
            Host.openF7(form, "receiver_dpt", -1).getCustomParam("range"));

        // The edit button opens the mobile edit form and passes the applier's primary key.
        Host.click(form, "btn_edit");
        FormShowParameter edit = form.getShownForms().get(0);
        assertEquals("fa_transfer_edit_mob", edit.getFormId());
        assertEquals(me.getPkValue(), edit.getCustomParam("fld_applier"));

        Host.operate(form, "save");
        // Save leaves the form open; only submit closes it.
        assertFalse(form.isClosed());
        Host.operate(form, "submit");
        assertTrue(form.isClosed());
        // On submit the parent gets CloseAndUpdate, and the stored bill has status "B".
        assertEquals(ReturnDataBean.ActionCode.CloseAndUpdate, ((ReturnDataBean) parent.getReturnData()).getActionCode());
        assertEquals("B", Store.all("fa_asset_transfer").get(0).getString("billstatus"));
    }

    @Test
    void departmentSharingLeavesTheReceiverDepartmentPickerOpen() {
        // Once the card's org shares departments, the picker is opened with no range.
        cardOrg.set("departsharing", true);
        FormView form = open();
        assertEquals(null, Host.openF7(form, "receiver_dpt", -1).getCustomParam("range"));
    }
}
