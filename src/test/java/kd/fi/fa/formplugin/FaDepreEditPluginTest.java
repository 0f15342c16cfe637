/*
 * Drives FaDepreEditPlugin's depreciation page end to end. Setup gives org A and org B one book
 * each in period 202401, but only A holds the page permission. Each test opens the page, selects
 * rows, clicks toolbar items and lets progress-bar ticks poll the depreciation log. It then checks
 * the grid row, the accumulated depreciation read by SQL from T_FA_CARD_FIN, the split-sum records
 * and the forms the page opens.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaDepreEditPluginTest {

    /**
     * Route used for direct SQL on the card table, which the tests read and write without going
     * through Store.
     */
    private static final DBRoute FA = DBRoute.of("fa");
    private static final long USER = 1001L;
    /**
     * Used as the period id, as each book's current and start period, and as the period the report
     * filter and the showid message are expected to carry.
     */
    private static final long PERIOD = 202401L;
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject bookA;

    /** Org A (permitted) and org B each with a book in period 202401; card 1 of A: 1200 over 12 periods. */
    @BeforeEach
    void given() {
        Host.reset();
        orgA = Store.put("bos_org", "name", "A");
        orgB = Store.put("bos_org", "name", "B");
        Store.put("bos_user", "id", USER, "name", "Li");
        Host.login(USER, "Li", orgA.getLong("id"));
        // Only org A receives this permission record. The page therefore lists a single book until
        // the user is made an admin.
        Store.put("perm_userperm", "user", USER, "org", orgA, "entitynum", "fa_new_depre", "permitem", "/KT7BBQL51C7");
        Store.put("bd_periodtype", "id", 9L);
        Store.put("fa_period", "id", PERIOD, "name", "2024-01", "periodtype", 9L);
        // Cards on method 5 are the ones the workload tests create, and they depreciate by
        // workload. Cards on method 1 depreciate evenly: 1200 over 12 periods gives 100.00.
        Store.put("fa_depremethod", "id", 5L, "type", "5");
        Store.put("fa_depremethod", "id", 1L, "type", "1");
        bookA = book(orgA);
        book(orgB);
        card(1, orgA, "C", 1L);
    }

    /**
     * Every book uses depreuse 7, which matches the fdepreuseid the inserted cards carry.
     */
    private DynamicObject book(DynamicObject org) {
        return Store.put("fa_assetbook", "org", org, "depreuse", 7L, "curperiod", PERIOD, "startperiod", PERIOD,
            "name", org.getString("name") + " book");
    }

    /**
     * The fixed columns put the business period 202312 before PERIOD and the end period at 209912,
     * so the card is depreciated in 202401. The 12 preusing periods and original value 1200 give
     * 100 per period. Use department 50 is the one expected on the split sum.
     */
    private void card(long id, DynamicObject org, String billStatus, long methodId) {
        DB.execute(FA, "insert into T_FA_CARD_FIN (fid, frealcardid, fnumber, fdepremethodid, fbillstatus, forg, fdepreuseid,"
            + " fendperiodid, fbizperiodid, fisneeddepre, fusedeptid, foriginalval, fpreusingamount)"
            + " values (?, ?, ?, ?, ?, ?, 7, 209912, 202312, '0', 50, 1200, 12)",
            new Object[] {id, id, "FC" + id, methodId, billStatus, org.getPkValue()});
    }

    private static FormView open() {
        return Host.openForm("fa_new_depre", null, new FaDepreEditPlugin());
    }

    private static Object row(FormView view, String field) {
        return view.getModel().getValue(field, 0);
    }

    /** Selects row 0, clicks depreciate and lets one progress tick poll the log. */
    private static void depreciate(FormView view) {
        // Row 0 is the only row when just org A's book is listed.
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        Host.clickItem(view, "toolbarap", "tbldepre");
        // One tick is enough for the row to show the result. A second tick is what stops the bar,
        // as the depreciation test checks.
        Host.tick(view, "progressbarap");
    }

    private static BigDecimal accum(long cardId) {
        // Reads the stored value straight from the table, so the result reflects what depreciation
        // wrote, not what the page shows.
        try (DataSet ds = DB.queryDataSet("t", FA, "select faccumdepre from T_FA_CARD_FIN where fid = ?", new Object[] {cardId})) {
            return ds.next().getBigDecimal("faccumdepre");
        }
    }

    private static FormShowParameter lastShown(FormView view) {
        // The newest shown form is last, so each click that opens a form can be checked with this
        // call.
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    void openListsThePermittedOrgsBooksAndLimitsTheOrgFilter() {
        FormView view = open();
        // One book is listed because only org A is permitted.
        assertEquals(1, view.getModel().getValue("depreusecount"));
        assertEquals(orgA.getPkValue(), ((DynamicObject) row(view, "org")).getPkValue());
        assertEquals(bookA.getPkValue().toString(), row(view, "assetbookid"));
        assertEquals("A", row(view, "deprestatus"));
        assertEquals(Collections.singletonList("A"), view.<CommonFilterColumn>getControl("orgfilterap").getComboItems().stream()
            .map(c -> c.getCaption().toString()).collect(Collectors.toList()));
        // The org F7 in the filter container is limited to an id filter holding just org A's id.
        // The depreuse F7 gets no filter at all.
        QFilter orgF7 = Host.openFilterF7(view, "filtercontainerap", "org.id").get(0);
        assertEquals("id", orgF7.getProperty());
        assertEquals(Collections.singletonList(orgA.getLong("id")), new ArrayList<>((List<?>) orgF7.getValue()));
        assertTrue(Host.openFilterF7(view, "filtercontainerap", "depreuse.id").isEmpty());
        assertFalse(view.isVisible("viewlog"));

        // After the user becomes admin, a refresh lists the books of both orgs.
        Store.put("bos_user", "id", USER, "name", "Li", "isadmin", true);
        Host.clickItem(view, "toolbarap", "btnrefresh");
        assertEquals(2, view.getModel().getValue("depreusecount"));
    }

    @Test
    void depreciateComputesTheCardsSplitsAndLinksTheReport() {
        FormView view = open();
        depreciate(view);
        // Status C and the link text mark success. alldepreamount counts depreciated cards (one
        // here), and the auditor is the logged-in user.
        assertEquals("C", row(view, "deprestatus"));
        assertEquals("联查折旧", row(view, "depreamount"));
        assertEquals("1", String.valueOf(row(view, "alldepreamount")));
        assertEquals(USER, ((DynamicObject) row(view, "auditor")).getLong("id"));
        assertEquals(new BigDecimal("100.00"), accum(1));
        DynamicObject split = Store.load("fa_depre_splitsum", null).get(0);
        // A single split sum carries the card's 100 under its use department 50.
        assertEquals(0, new BigDecimal("100").compareTo(split.getBigDecimal("amount")));
        assertEquals(50L, split.getLong("usedept_id"));
        ProgressBar bar = view.getControl("progressbarap");
        // The bar keeps running after the tick that filled the row and stops only on the next
        // tick.
        assertTrue(bar.isRunning());
        Host.tick(view, "progressbarap");
        assertFalse(bar.isRunning());

        // depreciating the period again replaces its depreciation
        depreciate(view);
        assertEquals(new BigDecimal("100.00"), accum(1));
        assertEquals(1, Store.load("fa_depre_splitsum", null).size());

        // The link opens the depreciation report filtered to PERIOD and period type 9, with org A
        // passed as q_org.
        Host.clickLink(view, "entryentity", "depreamount", 0);
        ReportShowParameter report = (ReportShowParameter) lastShown(view);
        assertEquals("fa_rpt_depreciation", report.getFormId());
        assertEquals(PERIOD, report.getQueryParam().getFilter().getValue("period_start"));
        assertEquals(9L, report.getQueryParam().getFilter().getValue("periodtype"));
        assertEquals(orgA.getLong("id"), report.getCustomParam("q_org"));

        // a reopened page shows the result from the log
        assertEquals("联查折旧", row(open(), "depreamount"));
    }

    @Test
    void bookMadeOnTheAssetBookFormIsListedAndDepreciated() {
        // Removing the setup book leaves only the book saved through FaAssetBookEditPlugin for org
        // A. That form needs its own permission record.
        Store.delete("fa_assetbook", bookA.getPkValue());
        Store.put("perm_userperm", "user", USER, "org", orgA, "entitynum", "fa_assetbook", "permitem", "47156aff000000ac");
        FormView form = Host.openForm("fa_assetbook", null, new FaAssetBookEditPlugin());
        Host.setValue(form, "depreuse", 7L);
        Host.setValue(form, "startperiod", PERIOD);
        Host.operate(form, "save");
        // Original value 600 over 6 periods gives 100, the same per-period figure as the
        // SQL-inserted cards.
        DynamicObject card = Store.put("fa_card_fin", "org", orgA, "billstatus", "C", "depreuse", 7L, "endperiod", 209912L,
            "bizperiod", 202312L, "originalval", 600, "preusingamount", 6, "depremethod", 1L);

        FormView view = open();
        assertEquals(form.getModel().getDataEntity().getPkValue().toString(), row(view, "assetbookid"));
        depreciate(view);
        assertEquals("C", row(view, "deprestatus"));
        assertEquals(0, new BigDecimal("100").compareTo(Store.get("fa_card_fin", card.getPkValue()).getBigDecimal("accumdepre")));
    }

    @Test
    void workloadCardsWithoutWorkloadAskFirst() {
        // Card 2 uses method 5 and no workload is stored for it in PERIOD.
        card(2, orgA, "C", 5L);
        FormView view = open();
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        Host.clickItem(view, "toolbarap", "tbldepre");
        // Depreciation stops at a confirm naming the org. No log is written until the answer is
        // OK.
        assertEquals("核算组织[A]，本期存在没有维护工作量的卡片，确定继续计提吗？", view.getMessages().get(0));
        assertTrue(Store.load("fa_disdepre_log", null).isEmpty());
        Host.answerConfirm(view, MessageBoxResult.OK);
        Host.tick(view, "progressbarap");
        assertEquals("C", row(view, "deprestatus"));
        // After OK both cards are depreciated, including the one without workload.
        assertEquals("2", String.valueOf(row(view, "alldepreamount")));

        // Once a workload record exists for card 2 in this period, clicking depreciate raises no
        // further message.
        Store.put("fa_workload", "period", PERIOD, "org", orgA, "depreuse", 7L, "realcard", 2L);
        int asked = view.getMessages().size();
        Host.clickItem(view, "toolbarap", "tbldepre");
        assertEquals(asked, view.getMessages().size());
    }

    @Test
    void unauditedCardsStopDepreciationUntilDealtWith() {
        // Card 3 has bill status B instead of C. Its presence fails the whole book with status F,
        // and card 1 gets 0.00 too.
        card(3, orgA, "B", 1L);
        FormView view = open();
        depreciate(view);
        assertEquals("F", row(view, "deprestatus"));
        assertEquals("存在未完成的业务", row(view, "depreamount"));
        assertEquals(new BigDecimal("0.00"), accum(1));

        Host.clickLink(view, "entryentity", "depreamount", 0);
        FormShowParameter deal = lastShown(view);
        assertEquals("fa_depre_validate_deal", deal.getFormId());
        // The link now opens the deal form. The cached check passed to it names the card entity
        // that has unfinished items.
        assertTrue(deal.getCustomParam("cacheDepreCheck").toString().contains("fa_card_fin"));

        Map<String, String> jump = new HashMap<>();
        jump.put("pageId", "fa_card_fin");
        jump.put("filter", new QFilter("id", "in", Arrays.asList(3L)).toSerializedString());
        // Closing the deal form with a pageId and a serialized filter opens that bill list
        // filtered by id.
        Host.closeShown(view, deal, jump);
        ListShowParameter list = (ListShowParameter) lastShown(view);
        assertEquals("fa_card_fin", list.getBillFormId());
        assertEquals("id", list.getListFilterParameter().getQFilters().get(0).getProperty());
        // the refresh keeps the unfinished business found in the log
        assertEquals("存在未完成的业务", row(view, "depreamount"));

        // Once card 3 is set to status C in the table, closing the deal form with "depreAgain"
        // runs depreciation again, and both cards get their 100.00.
        DB.execute(FA, "update T_FA_CARD_FIN set fbillstatus = 'C' where fid = 3", new Object[0]);
        Host.clickLink(view, "entryentity", "depreamount", 0);
        Host.closeShown(view, lastShown(view), "depreAgain");
        Host.tick(view, "progressbarap");
        assertEquals("C", row(view, "deprestatus"));
        assertEquals(new BigDecimal("100.00"), accum(3));
    }

    @Test
    void failuresShowOnTheRow() {
        // An existing split sum for this org, depreuse and period that already has a voucher
        // blocks depreciation.
        Store.put("fa_depre_splitsum", "org", orgA, "depreuse", 7L, "period", PERIOD, "isvoucher", true);
        FormView view = open();
        depreciate(view);
        assertEquals("D", row(view, "deprestatus"));
        assertEquals("本期折旧已生成凭证，不能重新计提折旧。", row(view, "depreamount"));
        // The refusal is stored in the log, so a new page shows the same text.
        assertEquals("本期折旧已生成凭证，不能重新计提折旧。", row(open(), "depreamount"));
    }

    @Test
    void aBatchWithABookStillDepreciatingEndsEachBookWithTheRefusal() {
        // Org A now has two books. bookA already has a log in status B for PERIOD, so depreciation
        // is under way for it.
        book(orgA);
        Store.put("fa_disdepre_log", "assetbook", bookA, "period", PERIOD, "status", "B", "createtime", new Date());
        FormView view = open();
        view.<EntryGrid>getControl("entryentity").selectRows(0, 1);
        Host.clickItem(view, "toolbarap", "tbldepre");
        Host.tick(view, "progressbarap");
        for (int row = 0; row < 2; row++) {
            assertEquals("D", view.getModel().getValue("deprestatus", row));
            // Both selected rows end with status D and the same refusal naming bookA, including
            // its trailing comma.
            assertEquals("资产账簿[A book]正在计提折旧，请稍后再试。,", view.getModel().getValue("depreamount", row));
        }
        Host.tick(view, "progressbarap");
        assertFalse(view.<ProgressBar>getControl("progressbarap").isRunning());
    }

    @Test
    void workloadCardsFollowTheirWorkloadWithinWhatIsLeft() {
        card(2, orgA, "C", 5L);
        card(3, orgA, "C", 5L);
        // Card 2's workload of 2.5 gives 250.00, 100 per unit with the same 1200 and 12 as card 1.
        // Card 3's workload of 20 would give 2000, but it is cut to the 1200 original value.
        Store.put("fa_workload", "period", PERIOD, "org", orgA, "depreuse", 7L, "realcard", 2L, "workload", 2.5);
        Store.put("fa_workload", "period", PERIOD, "org", orgA, "depreuse", 7L, "realcard", 3L, "workload", 20);
        depreciate(open());
        assertEquals(List.of(new BigDecimal("100.00"), new BigDecimal("250.00"), new BigDecimal("1200.00")),
            List.of(accum(1), accum(2), accum(3)));
    }

    @Test
    void toolbarOpensTheToolsAndResplits() {
        FormView view = open();
        Host.clickItem(view, "toolbarap", "viewlog");
        assertEquals("fa_disdepre_log", ((ListShowParameter) lastShown(view)).getBillFormId());
        Host.clickItem(view, "toolbarap", "depresplitsetup");
        assertEquals("fa_depresplitsetup", ((ListShowParameter) lastShown(view)).getBillFormId());
        Host.clickItem(view, "toolbarap", "btn_repair");
        assertEquals("fa_fetchdepredata", lastShown(view).getFormId());
        Host.clickItem(view, "toolbarap", "dynamicalgorithmcard");
        assertEquals("fa_card_dynamic", ((ListShowParameter) lastShown(view)).getBillFormId());

        assertFalse(view.isVisible("btn_resplit"));
        // The shortcut event with keys [16,77] reveals btn_resplit and makes the page send a
        // setShortCuts client action. Double-clicking an org cell reveals viewlog.
        Host.customEvent(view, "shortCuts", "[16,77]");
        assertTrue(view.isVisible("btn_resplit"));
        assertEquals("setShortCuts", view.getClientActions().get(0)[0]);
        Host.doubleClickCell(view, "entryentity", "org", 0);
        assertTrue(view.isVisible("viewlog"));

        depreciate(view);
        Host.clickItem(view, "toolbarap", "btn_showid");
        // btn_showid reports the selected row's book id and period in one message.
        assertTrue(view.getMessages().get(0).contains("assetBookId:" + bookA.getPkValue() + ";\r\nperiod:" + PERIOD));
        Host.clickItem(view, "toolbarap", "bd_ksql_query_function");
        assertEquals(ShowType.NewWindow, lastShown(view).getOpenStyle().getShowType());
        // With the split sum deleted, btn_resplit rebuilds it. btn_resplit_multi then leaves one
        // record, not two.
        Store.delete("fa_depre_splitsum", Store.load("fa_depre_splitsum", null).get(0).getPkValue());
        Host.clickItem(view, "toolbarap", "btn_resplit");
        assertEquals(1, Store.load("fa_depre_splitsum", null).size());
        Host.clickItem(view, "toolbarap", "btn_resplit_multi");
        assertEquals(1, Store.load("fa_depre_splitsum", null).size());

        DynamicObject split = Store.load("fa_depre_splitsum", null).get(0);
        split.set("isvoucher", true);
        Store.save(split);
        // Resplitting a split sum that has a voucher fails. This writes a FAILED operation log
        // naming org A and sets the page-cache flag "<bookId>failed" to "true".
        Host.clickItem(view, "toolbarap", "btn_resplit");
        DynamicObject failed = Store.load("fa_operation_log", null).get(0);
        assertEquals("FAILED", failed.getString("status"));
        assertEquals("A", failed.getString("orgname"));
        assertEquals("true", view.getPageCache().get(bookA.getPkValue() + "failed"));
    }

    @Test
    void searchAndDefaultSchemeNarrowTheBooks() {
        // As admin the user sees both books, so the filters below have something to narrow.
        Store.put("bos_user", "id", USER, "name", "Li", "isadmin", true);
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        Map<String, List<Object>> org = new HashMap<>();
        org.put("FieldName", Collections.singletonList("org.id"));
        org.put("Value", Collections.singletonList(orgB.getPkValue().toString()));
        values.put("customfilter", Collections.singletonList(org));
        FormView view = open();
        assertEquals(2, view.getModel().getValue("depreusecount"));
        // A custom filter on org.id = org B's id leaves only B's book.
        Host.search(view, "filtercontainerap", values, Collections.emptyList());
        assertEquals(1, view.getModel().getValue("depreusecount"));
        assertEquals(orgB.getPkValue(), ((DynamicObject) row(view, "org")).getPkValue());

        values.put("schemefilter", Collections.emptyList());
        // A scheme filter QFilter that matches no org empties the grid, and the count drops to 0.
        Host.search(view, "filtercontainerap", values, Collections.singletonList(new QFilter("org.name", "=", "none")));
        assertEquals(0, view.getModel().getValue("depreusecount"));
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());

        // A default filter scheme stored for this form is applied when the page opens, and it
        // keeps org A's book.
        Store.put("bos_filterscheme", "formid", "fa_new_depre", "isdefault", true,
            "filter", new QFilter("entryentity.org.name", "=", "A").toSerializedString());
        view = open();
        assertEquals(1, view.getModel().getValue("depreusecount"));
        assertEquals(orgA.getPkValue(), ((DynamicObject) row(view, "org")).getPkValue());
    }
}
