package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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

    private DynamicObject orgA;
    private DynamicObject useMain;
    private DynamicObject period;
    private DynamicObject book;

    @BeforeEach
    void book() {
        Host.reset();
        orgA = Store.put("bos_org", "name", "A");
        useMain = Store.put("fa_depreuse", "name", "主用途");
        period = Store.put("fa_period", "name", "2024-01");
        book = Store.put("fa_assetbook", "org", orgA, "depreuse", useMain, "curperiod", period, "name", "A book");
        Host.login(1L, "user", orgA.getLong("id"));
    }

    private FormView run(String function, String param) {
        FormView view = Host.openForm("fa_fetchdepredata", null, new FetchDepreDataPlugin());
        Host.setValue(view, "function", function);
        Host.setValue(view, "param", param);
        Host.setValue(view, "assetbookf7", book);
        view.<CodeEdit>getControl("ksqltext").setText("");
        Host.clickItem(view, "toolbarap", "confirm");
        return view;
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("fa"), sql, params);
    }

    private static List<Long> column(String sql, Object... params) {
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("fa"), sql, params)) {
            List<Long> values = new java.util.ArrayList<>();
            rows.forEach(r -> values.add(r.getLong("v")));
            return values;
        }
    }

    @Test
    void noOrUnknownFunctionRunsNothing() {
        assertEquals(List.of("请先选择功能。"), run(null, null).getNotifications());
        assertEquals(List.of("代码未配置该操作，请联系管理员。"), run("conve", null).getNotifications());
    }

    @Test
    void resplitRebuildsThePeriodsSplitAndLogsAFailure() {
        sql("INSERT INTO t_fa_depre_detail (forgid, fdepreuseid, fassetbookid, fperiodid, ffincardid, fusedeptid, famount)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?)", orgA.getPkValue(), useMain.getPkValue(), book.getPkValue(), period.getPkValue(), 1L, 50L,
            new BigDecimal("100"));
        assertEquals(List.of("执行成功"), run("resplit", period.getString("id")).getNotifications());
        DynamicObject split = Store.all("fa_depre_splitsum").get(0);
        assertEquals(0, new BigDecimal("100").compareTo(split.getBigDecimal("amount")));

        split.set("isvoucher", true);
        assertThrows(KDBizException.class, () -> run("resplit", period.getString("id")));
        DynamicObject failed = Store.all("fa_operation_log").get(0);
        assertEquals("FAILED", failed.getString("status"));
        assertEquals("RESPLIT", failed.getString("optype"));
        assertEquals("A", failed.getString("orgname"));
        assertEquals("A book", failed.getString("bookname"));
    }

    @Test
    void unlockToolsReleaseTheirLocks() {
        String mutex = "INSERT INTO t_fa_mutex (fentity, fgroupid, fopkey, fdataid) VALUES (?, ?, ?, ?)";
        sql(mutex, "function", "fa_assetbook_" + book.getPkValue(), "depre", 0L);
        sql(mutex, "fa_card_real", "g", "clear", 7L);
        sql(mutex, "fa_card_real", "g", "clear", 8L);
        sql(mutex, "fa_card_real", "g", "clear", 9L);
        sql("INSERT INTO t_fa_card_real (fid, fmasterid, forgid, fnumber) VALUES (?, ?, ?, ?)", 1L, 7L, orgA.getPkValue(), "C1");
        sql("INSERT INTO t_fa_card_real (fid, fmasterid, forgid, fnumber) VALUES (?, ?, ?, ?)", 2L, 8L, orgA.getPkValue(), "C2");
        Store.put("fa_card_bus_ctr", "id", 7L);
        Store.put("fa_card_bus_ctr", "id", 9L);
        Store.put("fa_card_biz_ctr", "id", 8L);

        run("unlock", null);
        assertEquals(List.of(7L, 8L, 9L), column("SELECT fdataid v FROM t_fa_mutex ORDER BY fdataid"));
        assertEquals(List.of("执行成功"), run("unlockPcLock", "entity:fa_card_real;purpose:clear;ids:7,8").getNotifications());
        assertEquals(List.of(9L), column("SELECT fdataid v FROM t_fa_mutex"));
        run("unlockCardStatusLock", "org:" + orgA.getPkValue() + ";numbers:C1,C3");
        assertEquals(List.of(9L), Store.all("fa_card_bus_ctr").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        run("unlockClearApplyBillLock", "org:" + orgA.getPkValue() + ";numbers:C2");
        assertTrue(Store.all("fa_card_biz_ctr").isEmpty());
        assertEquals(List.of("执行成功"), run("cleancache", "fa_depre_plan:1396420952983728128").getNotifications());
    }

    @Test
    void generateMakesAuditedCardsPerUsableLeafCategoryAndBook() {
        Store.put("fa_assetcategory", "number", "C01", "createorg", orgA, "isleaf", true, "enable", true);
        Store.put("fa_assetcategory", "number", "C00", "createorg", orgA, "isleaf", false, "enable", true);
        DynamicObject template = Store.put("fa_initcard_real", "number", "T", "org", orgA);

        run("generate", "org:" + orgA.getPkValue() + ";cards:" + template.getPkValue() + ";count:2");

        List<DynamicObject> cards = Store.all("fa_card_real");
        assertEquals(List.of("T-C01-0", "T-C01-1"), cards.stream().map(c -> c.getString("number")).collect(Collectors.toList()));
        assertEquals(cards.get(0).getPkValue(), cards.get(0).get("masterid"));
        DynamicObject finCard = FaUtils.queryFinCards(java.util.Set.of(cards.get(1).getPkValue())).get(0);
        assertEquals("C", finCard.getString("billstatus"));
        assertEquals(book.getPkValue(), finCard.getDynamicObject("assetbook").getPkValue());
    }

    @Test
    void upgradesFillFinanceEntriesMasterIdsAndIsneeddepreUnderTheirLocks() {
        DynamicObject real = Store.put("fa_card_real", "number", "R1", "org", orgA);
        DynamicObject finCard = Store.put("fa_card_fin", "number", "R1", "realcard", real, "endperiod", FaUtils.MAX_END_PERIOD);
        Store.put("fa_asset_card", "id", real.getPkValue(), "number", "R1", "org", orgA);

        sql("INSERT INTO t_fa_mutex (fentity, fgroupid, fopkey, fdataid) VALUES (?, ?, ?, ?)", "fa_asset_card", "finEntryUpgrade", "upgrade", 0L);
        assertThrows(KDBizException.class, () -> run("upgradeAssetCardFinEntry", null));
        run("unlockFinEntryUpgradeLock", null);
        run("upgradeAssetCardFinEntry", null);
        assertEquals(finCard.getPkValue(), Store.get("fa_asset_card", real.getPkValue()).getDynamicObjectCollection("finentry").get(0)
            .getDynamicObject("fincard").getPkValue());

        sql("INSERT INTO t_fa_mutex (fentity, fgroupid, fopkey, fdataid) VALUES (?, ?, ?, ?)", "fa_card_real", "oriDataUpgrade", "upgrade", 0L);
        run("unlockOriDataUpgradeLock", null);
        run("upgradeRealCardOriData", null);
        assertEquals(real.getPkValue(), Store.get("fa_card_real", real.getPkValue()).get("masterid"));

        DynamicObject bill = Store.create("fa_mergebill");
        bill.getDynamicObjectCollection("inentryentity").addNew().set("inrealcard", Store.get("fa_card_real", real.getPkValue()));
        Object billId = Store.save(bill);
        // the routine returns normally after its tip, so the success tip follows it
        assertEquals(List.of("请选择正确的单据类型。", "执行成功"), run("updateBillRealCardMasterId", "fa_clearbill").getNotifications());
        run("updateBillRealCardMasterId", "fa_mergebill");
        assertEquals(real.getPkValue(), Store.get("fa_mergebill", billId).getDynamicObjectCollection("inentryentity").get(0)
            .get("inrealcardmasterid"));

        sql("INSERT INTO T_FA_CARD_FIN (fid, fnumber) VALUES (?, ?)", 1L, "R1");
        sql("INSERT INTO T_FA_CARD_FIN (fid, fnumber, fisneeddepre) VALUES (?, ?, ?)", 2L, "R2", "1");
        run("updateFinIsneeddepre", null);
        assertEquals(List.of(0L, 1L), column("SELECT fisneeddepre v FROM T_FA_CARD_FIN ORDER BY fid"));
        assertFalse(column("SELECT fdataid v FROM t_fa_mutex").iterator().hasNext());
    }
}
