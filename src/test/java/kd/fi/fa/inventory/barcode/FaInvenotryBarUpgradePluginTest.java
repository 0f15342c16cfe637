/*
 * Tests the barcode upgrade plug-in on real cards. setUp logs Li in under org ORG-T. card() stores
 * a card that is its own master in that org, with a given barcode and backup flag. open sets the
 * org, type and fast mode on the form. upgrade clicks updatebtn and answers Yes to the
 * confirmation. barcodes() reads fid and fbarcode straight from t_fa_card_real. The tests check
 * code-rule numbers, rows of the upgrade record table, the log's status and error, and the repair
 * path behind oldupdatebtn.
 */
package kd.fi.fa.inventory.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaInvenotryBarUpgradePluginTest {

    private static final DBRoute FA = new DBRoute("fa");

    private DynamicObject org;
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Store.put("bos_org", "number", "ORG-T");
        user = Store.put("bos_user", "name", "Li");
        Host.login((Long) user.getPkValue(), "Li", (Long) org.getPkValue());
    }

    /** A card in the store, its own master. */
    private DynamicObject card(String barcode, boolean backup) {
        // The id is taken first so masterid can be set equal to it.
        long id = Store.newId();
        return Store.put("fa_card_real", "id", id, "masterid", id, "barcode", barcode, "isbak", backup, "bizstatus", "READY",
            "assetunit", org, "org", org);
    }

    private static Map<Long, String> barcodes() {
        Map<Long, String> barcodes = new HashMap<>();
        // Reads the table through DB rather than the stored entities, so the check sees the
        // barcodes as the upgrade wrote them.
        for (Row row : DB.queryDataSet("test", FA, "select fid, fbarcode from t_fa_card_real")) {
            barcodes.put(row.getLong("fid"), row.getString("fbarcode"));
        }
        return barcodes;
    }

    private FormView open(boolean fastMode, String type) {
        FormView form = Host.openForm("fa_barcode_upgrade", null, new FaInvenotryBarUpgradePlugin());
        Host.setValue(form, "org", org);
        Host.setValue(form, "type", type);
        Host.setValue(form, "fastmode", fastMode);
        return form;
    }

    private FormView upgrade(String type) {
        FormView form = open(false, type);
        Host.click(form, "updatebtn");
        Host.answerConfirm(form, MessageBoxResult.Yes);
        return form;
    }

    @Test
    void upgradeGivesTheEmptyBarcodesRuleNumbersAndLogsThem() {
        // A rule with prefix BC and serial length 4, whose first number is expected to be BC0001.
        Store.put("bos_coderule", "bizobjectid", "fa_card_real", "prefix", "BC", "seriallength", 4);
        DynamicObject empty = card("", false);
        DynamicObject kept = card("OLD2", false);
        // A backup card with an empty barcode; the rule's first number is expected on the
        // non-backup empty card.
        card("", true);
        FormView form = upgrade("A");
        // With fast mode off, the first message is the warning that the upgrade may be slow.
        assertEquals("您未开启高性能模式，升级过程可能较慢，是否继续？", form.getMessages().get(0));

        Map<Long, String> barcodes = barcodes();
        assertEquals("BC0001", barcodes.get((Long) empty.getPkValue()));
        assertEquals("OLD2", barcodes.get((Long) kept.getPkValue()));
        // The record row holds the card id, its old empty barcode and BC0001, and its fid equals
        // the log's id.
        Row entry = DB.queryDataSet("test", FA, "select * from t_fa_barcode_upgrade_rec").next();
        assertEquals(empty.getPkValue(), entry.getLong("frealcardid"));
        assertEquals("", entry.getString("foldbarcode"));
        assertEquals("BC0001", entry.getString("fnewbarcode"));
        DynamicObject log = Store.all("fa_barcode_upgarde_log").get(0);
        assertEquals(log.getPkValue(), entry.getLong("fid"));
        // The log keeps the org id in its parameters, ends with status B and gets an end date.
        assertTrue(log.getString("upgradeparam_tag").contains("\"orgId\":" + org.getPkValue()));
        assertEquals("B", log.getString("status"));
        assertNotNull(log.getDate("enddate"));
        assertEquals("升级实物卡片条形码数据完成。", form.getNotifications().get(0));
    }

    @Test
    void typeARunTwiceKeepsTheFirstBarcodes() {
        Store.put("bos_coderule", "bizobjectid", "fa_card_real", "prefix", "BC", "seriallength", 4);
        DynamicObject card = card("", false);
        // A second type A run is expected to keep BC0001 and leave a single record row.
        upgrade("A");
        upgrade("A");
        assertEquals("BC0001", barcodes().get((Long) card.getPkValue()));
        assertEquals(1, DB.queryDataSet("test", FA, "select count(*) n from t_fa_barcode_upgrade_rec").next().getInteger("n"));
    }

    @Test
    void fastModeWithoutRuleFailsAndChangesNothing() {
        // No code rule exists and fast mode is on; one message is expected once the fields are
        // set.
        DynamicObject card = card("OLD1", false);
        FormView form = open(true, "B");
        assertEquals(1, form.getMessages().size());
        Host.click(form, "updatebtn");
        KDBizException e = assertThrows(KDBizException.class, () -> Host.answerConfirm(form, MessageBoxResult.Yes));
        // The failure leaves the barcode unchanged and the log at status C, with the exception's
        // message in its error text.
        assertEquals("未从编码规则服务取到对应的条形码，请确认是否存在可用的编码规则。", e.getMessage());
        assertEquals("OLD1", barcodes().get((Long) card.getPkValue()));
        DynamicObject log = Store.all("fa_barcode_upgarde_log").get(0);
        assertEquals("C", log.getString("status"));
        assertTrue(log.getString("errmsg_tag").contains(e.getMessage()));
    }

    @Test
    void oldUpgradeRepairsBarcodesByTheirLength() {
        // A rule for the org with prefix "9" and serial length 12, so new numbers are 13
        // characters: 9000000000001, 9000000000002 and so on.
        Store.put("bos_coderule", "bizobjectid", "fa_card_real", "org", org, "prefix", "9", "seriallength", 12);
        // A 12-character barcode is expected to gain one digit: 400638133393 becomes
        // 4006381333931.
        DynamicObject twelve = card("400638133393", false);
        // The hyphenated, empty and null barcodes each get a new rule number, in the order 1, 2,
        // 3, while "ABC" is kept.
        DynamicObject hyphen = card("123456-789012", false);
        DynamicObject empty = card("", false);
        DynamicObject other = card("ABC", false);
        DynamicObject none = card(null, false);
        FormView form = open(false, "A");
        Host.click(form, "oldupdatebtn");

        Map<Long, String> barcodes = barcodes();
        assertEquals("4006381333931", barcodes.get((Long) twelve.getPkValue()));
        assertEquals("9000000000001", barcodes.get((Long) hyphen.getPkValue()));
        assertEquals("9000000000002", barcodes.get((Long) empty.getPkValue()));
        assertEquals("ABC", barcodes.get((Long) other.getPkValue()));
        assertEquals("9000000000003", barcodes.get((Long) none.getPkValue()));
        assertEquals("升级实物卡片条形码数据完成。", form.getNotifications().get(0));
    }

    @Test
    void oldUpgradeWhoseUpdateFailsSaysSo() {
        // A prefix of 100 nines with serial length 1 gives 101-character numbers; the click is
        // expected to throw IllegalStateException and post no notification.
        Store.put("bos_coderule", "bizobjectid", "fa_card_real", "org", org, "prefix", "9".repeat(100), "seriallength", 1);
        card("", false);
        FormView form = open(false, "A");
        assertThrows(IllegalStateException.class, () -> Host.click(form, "oldupdatebtn"));
        assertTrue(form.getNotifications().isEmpty());
    }
}
