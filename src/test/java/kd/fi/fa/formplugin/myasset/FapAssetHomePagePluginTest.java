/*
 * Tests the asset home page plug-in. setUp resets Host, stores user Li, a company org and a store
 * place, and logs Li in under that org. card() stores a real card held by a given user in that
 * org. The main test seeds cards, bills and inventory items and opens the page. It then checks the
 * count labels and the first entry row. It also checks the forms that clicks open, including the
 * transfer bill that form prefills, and the refresh after a tab switch. The second test checks
 * that a card without a store place aborts the load.
 */
package kd.fi.fa.formplugin.myasset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.fi.fa.formplugin.FaAssetTransferPlugin;

class FapAssetHomePagePluginTest {

    private DynamicObject user;
    private DynamicObject org;
    private DynamicObject place;

    @BeforeEach
    void setUp() {
        Host.reset();
        user = Store.put("bos_user", "name", "Li");
        org = Store.put("bos_org", "number", "ORG-T", "iscompany", true);
        place = Store.put("fa_storeplace", "name", "Room 1");
        Host.login((Long) user.getPkValue(), "Li", (Long) org.getPkValue());
    }

    /**
     * Every card is not a backup, not stored, has billstatus "C" and the test org as asset unit;
     * only the holder, business status and store place vary, and the empty picture makes the page
     * fall back to its default image.
     */
    private DynamicObject card(String number, DynamicObject headUser, String bizStatus, DynamicObject storePlace) {
        return Store.put("fa_card_real", "number", number, "assetname", "Laptop " + number, "model", "X1",
            "headuseperson", headUser, "isbak", false, "isstoraged", false, "bizstatus", bizStatus, "billstatus", "C",
            "assetunit", org, "storeplace", storePlace, "picturefield", "");
    }

    private String text(FormView page, String key) {
        return page.<Label>getControl(key).getText();
    }

    @Test
    void showsTheUsersAssetsAndBillCountsAndOpensTheirForms() {
        // Only this card counts for lab_myasset_cnt: C2 is held by another user and C3 has status
        // DELETE, so the count is expected to be 1.
        DynamicObject mine = card("C1", user, "READY", place);
        DynamicObject others = card("C2", Store.put("bos_user", "name", "Wang"), "READY", place);
        card("C3", user, "DELETE", place);
        // An audited requisition dated 5 March 2024 whose entry names the counted card; that date
        // is expected as hov_time of the first entry row.
        DynamicObject requisition = Store.put("fa_asset_requisition", "auditdate",
            Date.from(LocalDate.of(2024, 3, 5).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        requisition.getDynamicObjectCollection("entryentity").addNew().set("real_card", mine);
        Store.save(requisition);
        // Three applies with statuses A, B and C, but the count expects 2, and clicking the label
        // later passes status ["A", "B"], so C is left out.
        for (String status : new String[] {"A", "B", "C"}) {
            Store.put("fa_asset_apply", "applier", user, "billstatus", status);
        }
        // Only one of these two transfers is expected in the count of 1, and the TEMPORARY
        // drawback counts once.
        Store.put("fa_asset_transfer", "sender", user, "bizstatus", "SUBMITTED");
        Store.put("fa_asset_transfer", "sender", user, "bizstatus", "AUDITED");
        Store.put("fa_asset_drawback", "applier", user, "bizstatus", "TEMPORARY");
        // Two backlog items are expected: one on Li's own card, and one on another user's card
        // entrusted to Li as consignee.
        Store.put("fa_inventory_backlog", "realcard", mine);
        DynamicObject entrust = Store.put("fa_inventory_entrust", "consignee", user);
        Store.put("fa_inventory_backlog", "realcard", others, "inventoryentrust", entrust);

        FormView page = Host.openForm("fap_assethomepage", null, new FapAssetHomePagePlugin());
        assertEquals("1", text(page, "lab_myasset_cnt"));
        assertEquals("2", text(page, "lab_apply_cnt"));
        assertEquals("1", text(page, "lab_transfer_cnt"));
        assertEquals("1", text(page, "lab_drawback_cnt"));
        assertEquals("2", text(page, "lab_inventory_cnt"));
        DynamicObject row = page.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("2024-03-05", row.getString("hov_time"));
        // The card's empty picture field gives the page's default image URL.
        assertEquals("http://localhost:8080/ierp/images/pc/other/rrzc_mrtp.png", row.getString("assetimg"));

        // btn_trans shows the transfer form first. Opened with the transfer plug-in and this page
        // as parent, it prefills row 0's realcard with Li's card, and fills the asset org and
        // store place.
        Host.click(page, "btn_trans");
        FormShowParameter transfer = page.getShownForms().get(0);
        assertEquals("fa_asset_transfer", transfer.getFormId());
        // Gives Li a department row holding the org before the transfer bill opens; the test then
        // expects that org as assetorg.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", org);
        FormView bill = Host.openForm(transfer, page, new FaAssetTransferPlugin());
        assertEquals(mine.getPkValue(), ((DynamicObject) bill.getModel().getValue("realcard", 0)).getPkValue());
        assertEquals(org.getPkValue(), ((DynamicObject) bill.getModel().getValue("assetorg")).getPkValue());
        assertEquals(place.getPkValue(), ((DynamicObject) bill.getModel().getValue("storeplace")).getPkValue());
        Host.click(page, "lab_apply_cnt");
        ListShowParameter list = (ListShowParameter) page.getShownForms().get(1);
        assertEquals("fa_asset_apply", list.getBillFormId());
        assertEquals(List.of("A", "B"), list.getCustomParam("status"));

        // A card added after the load is not counted until tabpageap is selected, which is
        // expected to refresh the count to 2 and the entry to 2 rows.
        card("C4", user, "READY", place);
        page.<Tab>getControl("_submaintab_").selectTab("tabpageap");
        assertEquals("2", text(page, "lab_myasset_cnt"));
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aCardWithoutStorePlaceStopsTheLoad() {
        // A card with no store place makes opening the page throw KDBizException with a message
        // that names the card number C9.
        card("C9", user, "READY", null);
        KDBizException e = assertThrows(KDBizException.class,
            () -> Host.openForm("fap_assethomepage", null, new FapAssetHomePagePlugin()));
        assertEquals("资产编码为C9的卡片找不到资产组织或存放地点。", e.getMessage());
    }
}
