/*
 * Opens FaAssetTransferPlugin with the card status, card id and asset-org id passed as string
 * custom parameters. The first test checks the header filled from the sender, the entry filled
 * from the card, the choices of the card, receiver and department pickers, and the amount
 * following the card. The second test checks the refusals, each of which shows one message and
 * closes the form. The tests share one fixture: a company with departments, two users and a card.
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
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaAssetTransferPluginTest {

    private DynamicObject company;
    private DynamicObject dept;
    private DynamicObject me;
    private DynamicObject other;
    private DynamicObject card;
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        Host.reset();
        // The company flag makes this org the bill's org; turning it off later gives the "no
        // company" refusal.
        company = Store.put("bos_org", "number", "C", "iscompany", true);
        dept = Store.put("bos_org", "number", "C.D", "parent", company, "enable", true);
        // The asset org passed by id, apart from the card's company.
        unit = Store.put("bos_org", "number", "U");
        me = user("Li", dept);
        // The other user belongs to a second enabled department under the company.
        other = user("Wang", Store.put("bos_org", "number", "C.E", "parent", company, "enable", true));
        card = card("R1", me, "1200");
        Host.login((Long) me.getPkValue(), "Li", 0L);
    }

    /**
     * A user with a picture path and, when a department is given, one department entry.
     */
    private DynamicObject user(String name, DynamicObject department) {
        DynamicObject user = Store.put("bos_user", "name", name, "picturefield", "img/" + name + ".png");
        if (department != null) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", department);
        }
        return user;
    }

    /**
     * Every card belongs to the company and asset org U, with dept as its head department.
     */
    private DynamicObject card(String number, DynamicObject head, String amount) {
        return Store.put("fa_card_real", "number", number, "org", company, "assetunit", unit,
            "headuseperson", head, "headusedept", dept, "assetamount", new BigDecimal(amount));
    }

    /**
     * The card status is passed as given; "ready" here and "READY" in the refusal test both pass
     * the status check, while "BUSY" does not.
     */
    private FormView open(String cardStatus) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_asset_transfer");
        parameter.setCustomParam("cardstatus", cardStatus);
        parameter.setCustomParam("realcardid", String.valueOf(card.getPkValue()));
        parameter.setCustomParam("assetunitid", String.valueOf(unit.getPkValue()));
        return Host.openForm(parameter, null, new FaAssetTransferPlugin());
    }

    @Test
    void transferOfAReadyCardIsFilledFromTheSenderAndTheCard() {
        DynamicObject second = card("R2", me, "300");
        card("R3", other, "50");
        FormView form = open("ready");

        assertEquals(me.getPkValue(), ((DynamicObject) form.getModel().getValue("sender")).getPkValue());
        // dptnames takes the sender's department, and org takes the company above that department.
        assertEquals(dept.getPkValue(), ((DynamicObject) form.getModel().getValue("dptnames")).getPkValue());
        assertEquals(company.getPkValue(), ((DynamicObject) form.getModel().getValue("org")).getPkValue());
        assertEquals(unit.getPkValue(), ((DynamicObject) form.getModel().getValue("assetorg")).getPkValue());
        // The image URL is the server address followed by the user's picturefield path.
        assertEquals("http://localhost:8080/ierp/img/Li.png", ((Image) form.getControl("picturefield")).getUrl());
        assertEquals(card.getPkValue(), ((DynamicObject) form.getModel().getValue("realcard", 0)).getPkValue());
        assertEquals(dept.getPkValue(), ((DynamicObject) form.getModel().getValue("usedept", 0)).getPkValue());
        // compareTo is used so that a different scale of the BigDecimal does not fail the check.
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) form.getModel().getValue("amount", 0)));
        assertFalse(form.isEnabled("amount"));

        // The card picker offers my other cards of the asset org, not the listed one; the receiver picker all but me.
        assertEquals(List.of(second.getPkValue()), ids(Host.choices(Host.openF7(form, "realcard", 0))));
        // The receiver picker leaves out the sender, so only the other user remains.
        assertEquals(List.of(other.getPkValue()), ids(Host.choices(Host.openF7(form, "receiver", -1))));

        Host.setValue(form, "receiver", other);
        // The receiver's department comes from the receiver's first department entry.
        assertEquals("C.E", ((DynamicObject) form.getModel().getValue("receiver_dpt")).getString("number"));
        // The receiver department picker keeps to the enabled departments under the card's org.
        assertEquals(List.of("C.D", "C.E"), Host.choices(Host.openF7(form, "receiver_dpt", -1)).stream()
            .map(o -> o.getString("number")).toList());

        form.getModel().setValue("realcard", second, 0);
        // Choosing another card replaces the amount with that card's amount, 300.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) form.getModel().getValue("amount", 0)));
        form.getModel().setValue("realcard", null, 0);
        // Clearing the card also clears the use department of the row.
        assertEquals(null, form.getModel().getValue("usedept", 0));

        Host.operate(form, "submit");
        // Submit stores the bill with status "B".
        assertEquals("B", Store.all("fa_asset_transfer").get(0).getString("billstatus"));
    }

    @Test
    void transferIsRefusedForACardNotReadyOrASenderWithoutDepartmentOrCompany() {
        FormView notReady = open("BUSY");
        // A card that is not ready is refused before anything else is checked.
        assertEquals(List.of("实物卡片不是就绪状态，无进行移交操作"), notReady.getMessages());
        assertTrue(notReady.isClosed());

        // With no department entry, the next check refuses the user, even though the status
        // "READY" passes.
        me.getDynamicObjectCollection("entryentity").clear();
        FormView noDept = open("READY");
        assertEquals(List.of("该用户没有部门，无法进行资产移交"), noDept.getMessages());
        assertTrue(noDept.isClosed());

        // The department is back but the org is no longer a company, so the third check refuses;
        // the checks run in the order status, department, company.
        company.set("iscompany", false);
        me.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        FormView noCompany = open("READY");
        assertEquals(List.of("该用户没有公司，无法进行资产移交"), noCompany.getMessages());
        assertTrue(noCompany.isClosed());
    }

    /**
     * The primary keys of the records, in their order.
     */
    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).toList();
    }
}
