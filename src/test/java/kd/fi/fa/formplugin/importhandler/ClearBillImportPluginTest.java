/*
 * Imports clear bills through ClearBillImportPlugin via Host.importData and checks both the saved
 * bills and the cancel message for each rejected bill. A bill map holds the org, the clear date
 * and detail rows. A row without a use clears the whole asset across all its finance cards, while
 * a row with a use and an asset value, or a quantity, clears part of one finance card. given()
 * builds the books, cards and permission that the tests depend on, and savedEntries() reads back
 * the first saved bill.
 */
package kd.fi.fa.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class ClearBillImportPluginTest {

    /**
     * One id serves the user record, the permission row and the login.
     */
    private static final long USER = 1001L;
    /**
     * The default change mode configured for clear bills in org A; a saved bill is expected to
     * carry it.
     */
    private DynamicObject changeMode;

    /**
     * Org A (permitted) with a main book (use 01) and a tax book (use 02) in January 2024; card R1 of A
     * (1 unit) with a finance card per use: 1000 original, 200 depreciated, 50 residual; card R2 of A
     * has 10 units and only a main finance card; card R3 belongs to org B.
     */
    @BeforeEach
    void given() {
        Host.reset();
        DynamicObject orgA = Store.put("bos_org", "number", "A", "name", "A", "status", "C");
        DynamicObject orgB = Store.put("bos_org", "number", "B", "name", "B", "status", "C");
        Store.put("bos_user", "id", USER, "name", "Li");
        // Permission on org A only, so a bill for org B is rejected for lack of permission.
        Store.put("perm_userperm", "user", USER, "org", orgA, "entitynum", "fa_clearbill", "permitem", "47156aff000000ac");
        Host.login(USER, "Li", orgA.getLong("id"));
        // Precision 2 is why the proportional amounts come out as 50.00 or 12.50.
        Store.put("bd_currency", "id", 1L, "amtprecision", 2);
        // The only period, and the current period of both books; the clear date and the row
        // business dates are checked against it.
        Store.put("fa_period", "id", 202401L, "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31"));
        DynamicObject main = Store.put("fa_depreuse", "number", "01");
        DynamicObject tax = Store.put("fa_depreuse", "number", "02");
        DynamicObject mainBook = Store.put("fa_assetbook", "org", orgA, "depreuse", main, "curperiod", 202401L,
            "ismainbook", true, "status", "C", "basecurrency", 1L);
        DynamicObject taxBook = Store.put("fa_assetbook", "org", orgA, "depreuse", tax, "curperiod", 202401L,
            "ismainbook", false, "status", "C", "basecurrency", 1L);
        changeMode = Store.put("fa_changemode", "number", "CM");
        Store.put("fa_changemodeconf", "org", orgA, "bizobject", "fa_clearbill", "changemode", changeMode, "isdefault", true);
        DynamicObject r1 = realCard("R1", orgA, 1);
        DynamicObject r2 = realCard("R2", orgA, 10);
        DynamicObject r3 = realCard("R3", orgB, 1);
        finCard(r1, orgA, mainBook, main);
        finCard(r1, orgA, taxBook, tax);
        finCard(r2, orgA, mainBook, main);
        finCard(r3, orgB, mainBook, main);
    }

    /**
     * Ready, audited, non-backup cards; assetamount is the unit count that a quantity clear
     * divides.
     */
    private static DynamicObject realCard(String number, DynamicObject org, int amount) {
        return Store.put("fa_card_real", "number", number, "assetname", "Desk " + number, "org", org, "isbak", false,
            "bizstatus", "READY", "billstatus", "C", "assetamount", new BigDecimal(amount));
    }

    /**
     * Every finance card has original 1000, accumulated depreciation 200, net 800 and pre-residual
     * 50, and partial amounts scale from these figures.
     */
    private static void finCard(DynamicObject realCard, DynamicObject org, DynamicObject book, DynamicObject use) {
        Store.put("fa_card_fin", "number", realCard.getString("number"), "realcard", realCard, "org", org, "assetbook", book,
            "depreuse", use, "bizperiod", 202312L, "endperiod", 99999999999L, "originalval", new BigDecimal("1000"),
            "accumdepre", new BigDecimal("200"), "decval", BigDecimal.ZERO, "netamount", new BigDecimal("800"),
            "preresidualval", new BigDecimal("50"));
    }

    /**
     * A null org or clear date leaves the key out of the map, and the checks report it as missing.
     */
    private static Map<String, Object> bill(String org, String clearDate, Map<?, ?>... rows) {
        Map<String, Object> bill = new HashMap<>();
        if (org != null) {
            bill.put("org", new HashMap<>(Map.of("number", org)));
        }
        if (clearDate != null) {
            bill.put("cleardate", Date.valueOf(clearDate));
        }
        bill.put("detail_entry", new ArrayList<>(Arrays.asList(rows)));
        return bill;
    }

    /**
     * With use null the row has no depreuse or assetvalue, which means a full clear. An empty use
     * gives an empty depreuse map; any other use is given by number.
     */
    private static Map<String, Object> row(String number, String use, Object assetValue) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("bizdate", Date.valueOf("2024-01-10"));
        row.put("clearfare", new BigDecimal("10"));
        if (use != null) {
            row.put("depreuse", use.isEmpty() ? new HashMap<>() : new HashMap<>(Map.of("number", use)));
            row.put("assetvalue", assetValue);
        }
        return row;
    }

    /**
     * A fresh form and plugin for each import; the result maps each cancelled bill's index to its
     * message.
     */
    private static Map<Integer, String> importBills(List<Map<String, Object>> bills) {
        FormView view = Host.openForm("fa_clearbill", null, new ClearBillImportPlugin());
        return Host.importData(view, bills);
    }

    private static DynamicObjectCollection savedEntries() {
        // Entries of the first saved bill; each test that calls this saves exactly one bill.
        return Store.load("fa_clearbill", null).get(0).getDynamicObjectCollection("detail_entry");
    }

    @Test
    void fullClearTakesEveryFinanceCardOfTheAsset() {
        // One full-clear row for R1 becomes two entries, one per finance card (uses 01 and 02),
        // each with the whole original 1000, isclearall "1" and the row's fare of 10.
        assertEquals(0, importBills(List.of(bill("A", "2024-01-15", row("R1", null, null)))).size());
        DynamicObject bill = Store.load("fa_clearbill", null).get(0);
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("ADDNEW", bill.getString("clearsource"));
        // The clear period is the main book's current period, 202401.
        assertEquals(202401L, bill.getLong("clearperiod_id"));
        assertEquals(changeMode.getPkValue(), bill.getLong("changemode_id"));
        DynamicObjectCollection entries = savedEntries();
        assertEquals(2, entries.size());
        for (DynamicObject entry : entries) {
            assertEquals("R1", entry.getString("number"));
            assertEquals(0, new BigDecimal("1000").compareTo(entry.getBigDecimal("assetvalue")));
            assertEquals("1", entry.getString("isclearall"));
            assertEquals(0, BigDecimal.TEN.compareTo(entry.getBigDecimal("clearfare")));
        }
    }

    @Test
    void partialClearSplitsByValueOrQuantity() {
        // Four of R2's ten units, given as clearqty 4 with assetvalue 0.
        Map<String, Object> byQty = row("R2", "01", new BigDecimal("0"));
        byQty.put("clearqty", new BigDecimal("4"));
        assertEquals(0, importBills(List.of(bill("A", "2024-01-15", row("R1", "01", new BigDecimal("250")),
            row("R1", "02", new BigDecimal("500")), byQty))).size());
        Map<String, DynamicObject> byKey = new HashMap<>();
        savedEntries().forEach(e -> byKey.put(e.getString("number") + "_" + e.getDynamicObject("depreuse").getString("number"), e));
        // 250 of 1000 gives rate 0.25, so accumulated depreciation is 200 * 0.25 = 50.00, net is
        // 800 * 0.25 = 200.00 and pre-residual is 50 * 0.25 = 12.50; isclearall "0" marks a value
        // split.
        DynamicObject quarter = byKey.get("R1_01");
        assertEquals("0", quarter.getString("isclearall"));
        assertEquals(0, new BigDecimal("0.25").compareTo(quarter.getBigDecimal("clearrate")));
        assertEquals(new BigDecimal("50.00"), quarter.getBigDecimal("addupdepre"));
        assertEquals(new BigDecimal("200.00"), quarter.getBigDecimal("netamount"));
        assertEquals(new BigDecimal("12.50"), quarter.getBigDecimal("preresidualval"));
        // 500 of 1000 on the tax card gives rate 0.5, so 200 * 0.5 = 100.00.
        assertEquals(new BigDecimal("100.00"), byKey.get("R1_02").getBigDecimal("addupdepre"));
        DynamicObject fourOfTen = byKey.get("R2_01");
        // Quantity 4 of 10 scales the original: 1000 * 0.4 = 400.00, and isclearall "2" marks a
        // quantity split.
        assertEquals("2", fourOfTen.getString("isclearall"));
        assertEquals(new BigDecimal("400.00"), fourOfTen.getBigDecimal("assetvalue"));
    }

    @Test
    void eachCheckCancelsTheBillWithItsMessage() {
        Map<String, Object> badFare = row("R1", null, null);
        badFare.put("clearfare", "abc");
        Map<String, Object> late = row("R1", null, null);
        late.put("bizdate", Date.valueOf("2024-02-01"));
        // Each bill fails one check and is cancelled by its index: 0 has no org, 1 an unknown org
        // Z, 2 an unpermitted org B, 3 no clear date, 4 a clear date after the period, 5 R1 twice,
        // 6 an unknown use 09, 7 a business date after the period, 8 a non-numeric fare, 9 only
        // the unknown card R9, and 10 has R9 beside R1.
        List<Map<String, Object>> bills = List.of(bill(null, "2024-01-15", row("R1", null, null)),
            bill("Z", "2024-01-15", row("R1", null, null)), bill("B", "2024-01-15", row("R3", null, null)),
            bill("A", null, row("R1", null, null)), bill("A", "2024-02-15", row("R1", null, null)),
            bill("A", "2024-01-15", row("R1", null, null), row("R1", null, null)),
            bill("A", "2024-01-15", row("R1", "09", BigDecimal.ONE)), bill("A", "2024-01-15", late),
            bill("A", "2024-01-15", badFare), bill("A", "2024-01-15", row("R9", null, null)),
            bill("A", "2024-01-15", row("R1", null, null), row("R9", null, null)),
            bill("A", "2024-01-15", row("R1", null, null), row("R3", null, null)),
            bill("A", "2024-01-15", row("R1", "01", new BigDecimal("100"))),
            bill("A", "2024-01-15", row("R1", "01", new BigDecimal("2000")), row("R1", "02", new BigDecimal("-1"))),
            bill("A", "2024-01-15", row("R1", "01", new BigDecimal("1000")), row("R1", "02", BigDecimal.ONE)),
            bill("A", "2024-01-15", row("R1", "01", BigDecimal.ONE), row("R2", "", BigDecimal.ONE)));
        // Bill 11 puts R3 of org B into an org A bill. Bill 12 gives use 01 for R1 but not use 02.
        // Bill 13 has 2000, above the original 1000, and -1, below zero. Bill 14 gives the whole
        // 1000 on a one-unit card, while a value split must stay strictly between 0 and the
        // original. Bill 15 gives R2 an empty use.
        Map<Integer, String> cancelled = importBills(bills);
        assertEquals("核算组织为空", cancelled.get(0));
        assertEquals("核算组织不存在", cancelled.get(1));
        assertEquals("核算组织没有权限", cancelled.get(2));
        assertEquals("记账日期的日期为空或格式不正确", cancelled.get(3));
        assertEquals("记账日期不在主账簿当前期间范围内", cancelled.get(4));
        // Messages that name assets end with CRLF.
        assertEquals("资产编码存在重复：R1\r\n", cancelled.get(5));
        assertEquals("折旧用途为空或不存在：09\r\n", cancelled.get(6));
        // The business-date and fare messages start with a space.
        assertEquals(" 业务日期大于当前期间：R1\r\n", cancelled.get(7));
        assertEquals(" 清理费用不为数字：R1\r\n", cancelled.get(8));
        assertEquals("不存在已就绪的实物卡片，请检查\r\n", cancelled.get(9));
        assertEquals("不存在已就绪的实物卡片:R9，请检查\r\n", cancelled.get(10));
        assertEquals("核算组织与资产编码不匹配:R3，请检查\r\n", cancelled.get(11));
        assertEquals("资产编码对应的折旧用途不完整：R1_02\r\n", cancelled.get(12));
        // Both amount errors on one bill are joined with a comma into one message, with the
        // below-zero error for R1_02 first.
        assertEquals("清理资产原值不能小于0：R1_02,清理资产原值不能大于资产原值：R1_01\r\n", cancelled.get(13));
        assertEquals("部分清理模板导入:实物卡片资产数量等于1-原值部分清理,清理原值需大于0且小于资产原值", cancelled.get(14));
        // An empty use map yields "null" as the use number in the message.
        assertEquals("折旧用途为空或不存在：null\r\n", cancelled.get(15));
        // All sixteen bills are cancelled.
        assertEquals(16, cancelled.size());
    }
}
