/*
 * Drives the FetchDepreDataPlugin form through its confirm button for each maintenance function it
 * dispatches on, then checks the notifications, the Store entities or the rows read back over the
 * "fa" route. Each test seeds data with Store.put or with raw DB.execute inserts, then calls run()
 * with a function code, a param string and the code editor's text, and inspects the outcome. A
 * KDBizException raised by the form comes back out of run(). All tests share the fields set in
 * given(): org A, its main use, the current period and one book, with the user logged in to org A.
 * Params take a "key:value;key:value" shape with comma-separated lists, as the calls below show.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.fi.fa.business.utils.FaUtils;

class FetchDepreDataPluginTest {

    /**
     * Route for every raw insert and for column(); the plugin's tables, such as t_fa_mutex and
     * T_FA_CARD_FIN, are read and written through it.
     */
    private static final DBRoute FA = DBRoute.of("fa");
    /**
     * The success notification text; tests compare the whole notification list with List.of(OK),
     * so any extra notification fails them.
     */
    private static final String OK = "执行成功";
    /**
     * Inserts one lock row as entity, group id, operation key and data id; the unlock and upgrade
     * tests seed rows with it and then check which data ids remain.
     */
    private static final String MUTEX = "INSERT INTO t_fa_mutex (fentity, fgroupid, fopkey, fdataid) VALUES (?, ?, ?, ?)";
    private DynamicObject orgA;
    private DynamicObject useMain;
    private DynamicObject period;
    private DynamicObject book;

    /** Org A with its book of the main depreciation use in period 2024-01. */
    @BeforeEach
    void given() {
        Host.reset();
        orgA = Store.put("bos_org", "name", "A");
        useMain = Store.put("fa_depreuse", "name", "主用途");
        period = Store.put("fa_period", "name", "2024-01");
        // The book ties org, use and current period together; run() always puts it in the book F7,
        // and the resplit failure log is expected to carry its name and the names of these three.
        book = Store.put("fa_assetbook", "org", orgA, "depreuse", useMain, "curperiod", period, "name", "A book");
        Host.login(1L, "user", orgA.getLong("id"));
    }

    /** Opens the form, chooses the function, the param, the book and the editor's text, and clicks confirm. */
    private FormView run(String function, String param, String ksql) {
        // A new plugin and a form with no parent on every call, so two runs in one test share only
        // Store and DB data, not view state.
        FormView view = Host.openForm("fa_fetchdepredata", null, new FetchDepreDataPlugin());
        Host.setValue(view, "function", function);
        Host.setValue(view, "param", param);
        Host.setValue(view, "assetbookf7", book);
        // The editor's text is the third input; only the finance-entry upgrade uses it here, and
        // it passes an org id.
        view.<CodeEdit>getControl("ksqltext").setText(ksql);
        // Confirm runs the chosen function, and a KDBizException it raises propagates out of
        // run(), which is why the failing cases wrap the call in assertThrows.
        Host.clickItem(view, "toolbarap", "confirm");
        return view;
    }

    /**
     * Runs a query on the FA route and collects the column aliased v from each row in result
     * order; try-with-resources closes the DataSet even if forEach throws.
     */
    private static List<Object> column(String sql) {
        List<Object> values = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("test", FA, sql)) {
            rows.forEach(r -> values.add(r.get("v")));
        }
        return values;
    }

    private static List<Object> ids(String entity) {
        return Store.all(entity).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void noOrUnknownFunctionRunsNothing() {
        // Neither an empty function nor an unknown code such as "conve" throws. Each ends with a
        // single notification: the first asks the user to choose a function, and the second says
        // that no such operation is configured.
        assertEquals(List.of("请先选择功能。"), run(null, null, null).getNotifications());
        assertEquals(List.of("代码未配置该操作，请联系管理员。"), run("conve", null, null).getNotifications());
    }

    @Test
    void resplitRebuildsThePeriodsSplitOrLogsTheFailure() {
        // One depreciation detail row for the book and period: finance card 1, using department
        // 50, amount 100.
        DB.execute(FA, "INSERT INTO t_fa_depre_detail (forgid, fdepreuseid, fassetbookid, fperiodid, ffincardid, fusedeptid,"
            + " famount) VALUES (?, ?, ?, ?, 1, 50, 100)", new Object[] {orgA.getPkValue(), useMain.getPkValue(),
                book.getPkValue(), period.getPkValue()});
        // The param is the period id; resplit builds the split sum from the detail rows, so
        // exactly one split row appears, with department 50 and amount 100.
        assertEquals(List.of(OK), run("resplit", period.getString("id"), null).getNotifications());
        DynamicObject split = Store.all("fa_depre_splitsum").get(0);
        assertEquals(50L, split.getLong("usedept_id"));
        // compareTo rather than equals, since the stored amount may carry a different scale than
        // 100.
        assertEquals(0, new BigDecimal("100").compareTo(split.getBigDecimal("amount")));

        // A split already marked isvoucher in the same org, use and period makes the next resplit
        // throw, and the failure is written as a FAILED RESPLIT operation log with the names
        // resolved from the book.
        Store.put("fa_depre_splitsum", "org", orgA, "depreuse", useMain, "period", period, "isvoucher", true);
        assertThrows(KDBizException.class, () -> run("resplit", period.getString("id"), null));
        DynamicObject log = Store.all("fa_operation_log").get(0);
        assertEquals(List.of("FAILED", "RESPLIT", "A", "主用途", "A book", "2024-01", "fa_fetchdepredata"),
            List.of(log.getString("status"), log.getString("optype"), log.getString("orgname"), log.getString("depreusename"),
                log.getString("bookname"), log.getString("periodname"), log.getString("formid")));
        assertTrue(log.getString("text").contains("折旧分摊已生成凭证，不能重新分摊。"));
    }

    @Test
    void unlockAndUnlockPcLockDeleteTheirMutexRows() {
        // The book's lock is keyed by entity "function" and group "fa_assetbook_" plus the book
        // id; unlock removes it and leaves the three card locks, data ids 7, 8 and 9.
        DB.execute(FA, MUTEX, new Object[] {"function", "fa_assetbook_" + book.getPkValue(), "depre", 0L});
        DB.execute(FA, MUTEX, new Object[] {"fa_card_real", "g", "clear", 7L});
        DB.execute(FA, MUTEX, new Object[] {"fa_card_real", "g", "clear", 8L});
        DB.execute(FA, MUTEX, new Object[] {"fa_card_real", "g", "change", 9L});

        assertEquals(List.of(OK), run("unlock", null, null).getNotifications());
        assertEquals(List.of(7L, 8L, 9L), column("SELECT fdataid v FROM t_fa_mutex ORDER BY fdataid"));
        // Only rows that match the entity, the purpose and one of the ids are deleted: 7 and 8
        // have purpose clear, while 9, with purpose change, stays.
        run("unlockPcLock", "entity:fa_card_real;purpose:clear;ids:7,8", null);
        assertEquals(List.of(9L), column("SELECT fdataid v FROM t_fa_mutex"));
    }

    @Test
    void cardLockToolsDeleteTheLocksOfTheOrgsCardNumbers() {
        // Real cards with master ids 7 and 8 in org A, numbered C1 and C2, and master 9 in another
        // org, also numbered C1.
        String insert = "INSERT INTO t_fa_card_real (fid, fmasterid, forgid, fnumber) VALUES (?, ?, ?, ?)";
        DB.execute(FA, insert, new Object[] {1L, 7L, orgA.getPkValue(), "C1"});
        DB.execute(FA, insert, new Object[] {2L, 8L, orgA.getPkValue(), "C2"});
        DB.execute(FA, insert, new Object[] {3L, 9L, 99L, "C1"});
        for (long id = 7L; id <= 9L; id++) {
            // Each master id gets a row in both control entities, and the control row's id equals
            // the master id.
            Store.put("fa_card_bus_ctr", "id", id);
            Store.put("fa_card_biz_ctr", "id", id);
        }
        String param = "org:" + orgA.getPkValue() + ";numbers:";

        // C1 resolves to master 7 in org A only, so master 9, which has the same number in another
        // org, keeps its row; C3 matches no card and is skipped without error.
        assertEquals(List.of(OK), run("unlockCardStatusLock", param + "C1,C3", null).getNotifications());
        assertEquals(List.of("8", "9"), ids("fa_card_bus_ctr").stream().map(String::valueOf).collect(Collectors.toList()));
        // C1 and C2 in org A are masters 7 and 8, which leaves only 9 in the second control
        // entity.
        run("unlockClearApplyBillLock", param + "C1,C2", null);
        assertEquals(List.of("9"), ids("fa_card_biz_ctr").stream().map(String::valueOf).collect(Collectors.toList()));
    }

    @Test
    void generateMakesAuditedCardsPerUsableLeafCategoryAndBook() {
        // Only C01 is a usable leaf: C00 is not a leaf and C02 is disabled.
        Store.put("fa_assetcategory", "number", "C01", "createorg", orgA, "isleaf", true, "enable", true);
        Store.put("fa_assetcategory", "number", "C00", "createorg", orgA, "isleaf", false, "enable", true);
        Store.put("fa_assetcategory", "number", "C02", "createorg", orgA, "isleaf", true, "enable", false);
        // A second book of org A with no current period; because each card ends up with exactly
        // one finance card, cards are made for the first book only.
        Store.put("fa_assetbook", "org", orgA, "depreuse", useMain, "name", "not enabled");
        DynamicObject template = Store.put("fa_initcard_real", "number", "T", "assetname", "Pump", "org", orgA);

        // One template, one usable category and count 2 give two cards, numbered from the
        // template, the category and the index 0 and 1.
        run("generate", "org:" + orgA.getPkValue() + ";cards:" + template.getPkValue() + ";count:2", null);

        List<DynamicObject> cards = Store.all("fa_card_real");
        assertEquals(List.of("T-C01-0", "T-C01-1"), cards.stream().map(c -> c.getString("number")).collect(Collectors.toList()));
        // A generated card's master id is its own id, and both the real card and the finance card
        // are audited (status C).
        assertEquals(cards.get(0).getPkValue(), cards.get(0).get("masterid"));
        assertEquals("C", cards.get(0).getString("billstatus"));
        List<DynamicObject> finCards = FaUtils.queryFinCards(java.util.Set.of(cards.get(1).getPkValue()));
        assertEquals(1, finCards.size());
        assertEquals("C", finCards.get(0).getString("billstatus"));
        assertEquals(book.getPkValue(), finCards.get(0).getDynamicObject("assetbook").getPkValue());
        assertEquals(period.getPkValue(), finCards.get(0).getDynamicObject("bizperiod").getPkValue());
        assertEquals(List.of("T-C01-0", "T-C01-1"), column("SELECT fnumber v FROM T_FA_CARD_FIN ORDER BY fnumber"));
    }

    @Test
    void finEntryUpgradeAddsTheCardsFinanceCardsUnlessItsLockIsHeld() {
        DynamicObject real = Store.put("fa_card_real", "number", "R1", "org", orgA);
        // Two finance cards for R1: this one ends at FaUtils.MAX_END_PERIOD, while the next one
        // ends at the current period.
        DynamicObject finCard = Store.put("fa_card_fin", "number", "R1", "realcard", real, "endperiod", FaUtils.MAX_END_PERIOD);
        Store.put("fa_card_fin", "number", "R1", "realcard", real, "endperiod", period);
        // The asset card shares the real card's id, which links it to R1's finance cards.
        Store.put("fa_asset_card", "id", real.getPkValue(), "number", "R1", "org", orgA);
        // A held upgrade lock; while it is present, the upgrade throws instead of running.
        DB.execute(FA, MUTEX, new Object[] {"fa_asset_card", "finEntryUpgrade", "upgrade", 0L});

        assertThrows(KDBizException.class, () -> run("upgradeAssetCardFinEntry", null, null));
        run("unlockFinEntryUpgradeLock", null, null);
        // With org A's id in the editor text, the upgrade adds only the finance card ending at
        // MAX_END_PERIOD to finentry, and leaves no lock row behind.
        assertEquals(List.of(OK), run("upgradeAssetCardFinEntry", null, orgA.getString("id")).getNotifications());
        assertEquals(List.of(finCard.getPkValue()), Store.get("fa_asset_card", real.getPkValue())
            .getDynamicObjectCollection("finentry").stream().map(r -> r.getDynamicObject("fincard").getPkValue())
            .collect(Collectors.toList()));
        assertTrue(column("SELECT fdataid v FROM t_fa_mutex").isEmpty());
    }

    @Test
    void originalDataUpgradeGivesOriginalCardsTheirOwnIdAsMasterIdUnlessItsLockIsHeld() {
        DynamicObject original = Store.put("fa_card_real", "number", "R1");
        // A backup copy that already points at the original; the original has no master id yet.
        Store.put("fa_card_real", "number", "R1", "masterid", original.getPkValue(), "isbak", true);
        DB.execute(FA, MUTEX, new Object[] {"fa_card_real", "oriDataUpgrade", "upgrade", 0L});

        assertThrows(KDBizException.class, () -> run("upgradeRealCardOriData", null, null));
        run("unlockOriDataUpgradeLock", null, null);
        // Once unlocked, the upgrade sets the original's master id to its own id, so both cards
        // carry the same value.
        assertEquals(List.of(OK), run("upgradeRealCardOriData", null, null).getNotifications());
        assertEquals(List.of(original.getPkValue(), original.getPkValue()),
            Store.all("fa_card_real").stream().map(c -> c.get("masterid")).collect(Collectors.toList()));
    }

    @Test
    void billMasterIdUpgradeFillsTheMergeBillsRowsOfKnownBillTypesOnly() {
        // Cards with master ids 71 and 72, referenced from an in row and from an out row nested
        // under it.
        DynamicObject in = Store.put("fa_card_real", "number", "IN", "masterid", 71L);
        DynamicObject out = Store.put("fa_card_real_base", "number", "OUT", "masterid", 72L);
        DynamicObject bill = Store.create("fa_mergebill");
        DynamicObject row = bill.getDynamicObjectCollection("inentryentity").addNew();
        row.set("inrealcard", in);
        row.getDynamicObjectCollection("outentryentity").addNew().set("outrealcard", out);
        Object billId = Store.save(bill);

        // fa_clearbill is rejected with a message asking for a correct bill type, and the merge
        // bill keeps master id 0.
        assertEquals("请选择正确的单据类型。",
            assertThrows(KDBizException.class, () -> run("updateBillRealCardMasterId", "fa_clearbill", null)).getMessage());
        assertEquals(0L, Store.get("fa_mergebill", billId).getDynamicObjectCollection("inentryentity").get(0)
            .getLong("inrealcardmasterid"));
        // For fa_mergebill, each row's master id is copied from the card it references: 71 for the
        // in row and 72 for the nested out row.
        run("updateBillRealCardMasterId", "fa_mergebill", null);
        DynamicObject saved = Store.get("fa_mergebill", billId).getDynamicObjectCollection("inentryentity").get(0);
        assertEquals(71L, saved.getLong("inrealcardmasterid"));
        assertEquals(72L, saved.getDynamicObjectCollection("outentryentity").get(0).getLong("outrealcardmasterid"));
    }

    @Test
    void isneeddepreUpgradeSetsNoWhereFinanceCardsHaveNone() {
        // F1 is inserted without fisneeddepre and F2 with '1'; the upgrade sets F1 to '0' and
        // keeps F2 as it is.
        DB.execute(FA, "INSERT INTO T_FA_CARD_FIN (fid, fnumber) VALUES (1, 'F1')");
        DB.execute(FA, "INSERT INTO T_FA_CARD_FIN (fid, fnumber, fisneeddepre) VALUES (2, 'F2', '1')");
        assertEquals(List.of(OK), run("updateFinIsneeddepre", null, null).getNotifications());
        assertEquals(List.of("0", "1"), column("SELECT fisneeddepre v FROM T_FA_CARD_FIN ORDER BY fid"));
    }
}
