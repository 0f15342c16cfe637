/*
 * Drives FaFinCardFilterList through fa_card_fin lists opened by Host over Store records rebuilt
 * before each test: two permitted orgs, their asset books and three financial cards. Each test
 * logs in, opens the list through open, then acts through Host calls (search, custom event, item
 * click, operate) and asserts on the ListView. The checks cover the common filter panel, the rows,
 * the summary totals, the page cache, the toolbar and the operation messages and logs. The fields
 * are reassigned by cards before every test, so no test sees another's records.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaFinCardFilterListTest {

    /**
     * Records built by cards and read back by the tests; org A has two books in different
     * currencies while org B has one, which the totals assertions depend on.
     */
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject useMain;
    private DynamicObject bookA;
    private DynamicObject jan2024;
    private DynamicObject cardA1;
    private DynamicObject cardA2;

    /**
     * First day of the given month at local midnight, the form used for period begin dates and,
     * through finCard, for finaccountdate.
     */
    private static Date day(int year, int month) {
        return Date.from(LocalDate.of(year, month, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Puts a real card and a financial card under the main use with originalval 100; useMain and
     * jan2024 must already be set, since bizperiod is always jan2024 and finaccountdate is the
     * given period's begindate. The masterid is 700 plus the number's hash mod 7: A1 hashes to
     * 2064, giving 706, and A2 to 2065, giving 700.
     */
    private DynamicObject finCard(String number, DynamicObject org, DynamicObject book, DynamicObject period, String addUpYear) {
        DynamicObject real = Store.put("fa_card_real", "number", number, "masterid", 700L + number.hashCode() % 7);
        return Store.put("fa_card_fin", "number", number, "org", org, "assetbook", book, "depreuse", useMain, "realcard", real,
            "originalval", new BigDecimal("100"), "addupyeardepre", new BigDecimal(addUpYear), "period", period,
            "bizperiod", jan2024, "finaccountdate", period.getDate("begindate"));
    }

    @BeforeEach
    void cards() {
        Host.reset();
        orgA = Store.put("bos_org", "name", "A");
        orgB = Store.put("bos_org", "name", "B");
        useMain = Store.put("fa_depreuse", "name", "主用途");
        DynamicObject useTax = Store.put("fa_depreuse", "name", "税务用途");
        DynamicObject yuan = Store.put("bd_currency", "sign", "¥");
        DynamicObject dollar = Store.put("bd_currency", "sign", "$");
        DynamicObject dec2023 = Store.put("fa_period", "begindate", day(2023, 12));
        jan2024 = Store.put("fa_period", "begindate", day(2024, 1));
        bookA = Store.put("fa_assetbook", "org", orgA, "depreuse", useMain, "curperiod", jan2024, "basecurrency", yuan);
        // Org A's second book, with another use and currency: this is what leaves A's amounts
        // untotalled.
        Store.put("fa_assetbook", "org", orgA, "depreuse", useTax, "curperiod", jan2024, "basecurrency", dollar);
        DynamicObject bookB = Store.put("fa_assetbook", "org", orgB, "depreuse", useMain, "curperiod", jan2024, "basecurrency", yuan);
        // A2 is put before A1, yet the list shows A1 first, so the order checked later comes from
        // sorting by number, not insertion.
        cardA2 = finCard("A2", orgA, bookA, jan2024, "40");
        // A1 sits in the period before the books' current one, so the list shows its year
        // depreciation as zero and unaudit and delete treat it as not added this period.
        cardA1 = finCard("A1", orgA, bookA, dec2023, "300");
        finCard("B1", orgB, bookB, jan2024, "10");
        // Both orgs get the same permission row for user 1 on fa_card_fin.
        for (DynamicObject org : List.of(orgA, orgB)) {
            Store.put("perm_userperm", "user", 1L, "org", org, "entitynum", "fa_card_fin", "permitem", "47156aff000000ac");
        }
        // An org with a book but no permission row; it must stay out of the org choices.
        Store.put("fa_assetbook", "org", Store.put("bos_org", "name", "not permitted"), "curperiod", jan2024);
    }

    /**
     * Every fa_card_fin list opens with the same three filter columns, in order org, use and
     * accounting date, so column indexes 0, 1 and 2 refer to them.
     */
    private static ListView open(FormShowParameter parameter) {
        return Host.openList("fa_card_fin", parameter, List.of("org.id", "depreuse.name", "finaccountdate"), new FaFinCardFilterList());
    }

    private static CommonFilterColumn column(ListView list, int index) {
        return (CommonFilterColumn) list.getFilterContainer().getCommonFilterColumns().get(index);
    }

    /**
     * Field names of the summary results; an empty set means the list shows no totals.
     */
    private static Set<String> totals(ListView list) {
        return list.getQueryResult().getSummaryResults().stream().map(SummaryResult::getFieldName).collect(Collectors.toSet());
    }

    @Test
    void filterPanelOffersOrgsWithBooksAndFirstUseAndTotalsOnlyForOneCurrency() {
        Host.login(1L, "user", orgA.getLong("id"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("finaccountdate", "ismainpage");
        ListView list = open(parameter);

        // Org choices are the two permitted orgs with books, in id order; the org without
        // permission is left out.
        assertEquals(List.of(orgA.getString("id"), orgB.getString("id")),
            column(list, 0).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertTrue(column(list, 0).isMustInput());
        // The login org is written to the page cache under org.
        assertEquals(orgA.getString("id"), list.getPageCache().get("org"));
        assertEquals(List.of(useMain.getString("id")), column(list, 1).getDefaultValues());
        assertEquals(List.of(), column(list, 2).getDefaultValues());
        // the rows of the first depreciation use, by number; last year's card shows no depreciation this year
        assertEquals(List.of("A1", "A2", "B1"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // A1 stores 300 but shows zero because its period is before the current one; A2 keeps its
        // 40.
        assertEquals(0, BigDecimal.ZERO.compareTo(list.getRows().get(0).getBigDecimal("addupyeardepre")));
        assertEquals(0, new BigDecimal("40").compareTo(list.getRows().get(1).getBigDecimal("addupyeardepre")));
        // org A keeps books in two currencies: its amounts are not totalled
        assertEquals(Set.of(), totals(list));

        // Opened again with B as the login org: B has one currency, so the three total fields come
        // back.
        Host.login(1L, "user", orgB.getLong("id"));
        assertEquals(Set.of("originalval", "accumdepre", "networth"), totals(open(new FormShowParameter())));
    }

    @Test
    void openingFilterGivesTheOrgDateAndUseDefaults() {
        Host.login(1L, "user", orgA.getLong("id"));
        FormShowParameter parameter = new FormShowParameter();
        // A serialized QFilter under the filter parameter supplies the org, date and use defaults;
        // the org default is B even though the login org is A.
        parameter.setCustomParam("filter", new QFilter("org", "=", orgB.getPkValue()).and("finaccountdate", ">=", day(2024, 1))
            .and("depreuse", "=", useMain.getPkValue()).toSerializedString());
        ListView list = open(parameter);

        assertEquals(List.of(orgB.getString("id")), column(list, 0).getDefaultValues());
        // The date default comes out in year-month-day text form.
        assertEquals(List.of("2024-01-01"), column(list, 2).getDefaultValues());
        assertEquals(List.of(useMain.getString("id")), column(list, 1).getDefaultValues());
        // Only B1 is in org B with an accounting date on or after the current period's start.
        assertEquals(List.of("B1"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void searchKeepsTheChosenOrgsForTheCurrencyCheck() {
        Host.login(1L, "user", orgA.getLong("id"));
        ListView list = open(new FormShowParameter());
        // Searching narrows the org.id column to B alone.
        Host.searchList(list, Map.of("org.id", List.of(orgB.getString("id"))));

        assertEquals(List.of("B1"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // The chosen orgs are kept in the page cache as JSON under queryUnitFilter, keyed by the
        // filter field.
        assertEquals("{\"org.id\":[\"" + orgB.getString("id") + "\"]}", list.getPageCache().get("queryUnitFilter"));
        // one currency in B: totals shown again after A's two
        assertEquals(Set.of("originalval", "accumdepre", "networth"), totals(list));
    }

    @Test
    void linkQueryOffersTheOrgAndUseOfTheLinkedCards() {
        Host.login(1L, "user", orgA.getLong("id"));
        ListShowParameter parameter = new ListShowParameter();
        // Both linked cards are in org B but in book A; the org and use choices then come from
        // these cards alone.
        parameter.getLinkQueryPkIds().addAll(List.of(finCard("B2", orgB, bookA, jan2024, "0").getPkValue(),
            finCard("B3", orgB, bookA, jan2024, "0").getPkValue()));
        ListView list = open(parameter);

        assertEquals(List.of(orgB.getString("id")), column(list, 0).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals(List.of(useMain.getString("id")), column(list, 1).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        // B's card B1 was not linked
        assertEquals(List.of("B2", "B3"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void shortcutShowsTheDepreciationHelperWhichOpensWithTheSelectedCards() {
        Host.login(1L, "user", orgA.getLong("id"));
        ListView list = open(new FormShowParameter());
        // The helper button starts hidden, and the list's first client action is setShortCuts.
        assertFalse(list.isVisible("fetchdepreinfo"));
        assertEquals("setShortCuts", list.getClientActions().get(0)[0]);

        // The shortCuts custom event with this argument makes the button visible.
        Host.customEvent(list, "shortCuts", "[16,77]");
        assertTrue(list.isVisible("fetchdepreinfo"));
        // Clicking with no rows selected opens no form.
        Host.clickItem(list, "toolbarap", "fetchdepreinfo");
        assertTrue(list.getShownForms().isEmpty());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(cardA1.getPkValue()));
        rows.add(new ListSelectedRow(cardA2.getPkValue()));
        // With A1 and A2 selected, fa_deprehelp opens with their book id and the set of their real
        // cards' master ids, 706 and 700 by finCard.
        list.<BillList>getControl("billlistap").setSelectedRows(rows);
        Host.clickItem(list, "toolbarap", "fetchdepreinfo");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("fa_deprehelp", shown.getFormId());
        Map<?, ?> data = (Map<?, ?>) shown.getCustomParam("data");
        assertEquals(bookA.getPkValue(), data.get("assetBookId"));
        assertEquals(Set.of(cardA1.get("realcard.masterid"), cardA2.get("realcard.masterid")), data.get("masterids"));
    }

    /**
     * Writes a T_FA_CARD_FIN row directly on the fa route, always under org A and book A, so the
     * plugin's check can read the card's period and biz period there.
     */
    private void cardRow(DynamicObject card, long periodId, long bizPeriodId) {
        DB.execute(DBRoute.of("fa"), "INSERT INTO T_FA_CARD_FIN (fid, forg, fassetbookid, fperiodid, fbizperiodid, fnumber) VALUES (?, ?, ?, ?, ?, ?)",
            new Object[] {card.getPkValue(), orgA.getPkValue(), bookA.getPkValue(), periodId, bizPeriodId, card.getString("number")});
    }

    /**
     * Replaces the list's selection with the given cards' pks and returns the list, so it can be
     * passed straight to Host.operate.
     */
    private static ListView select(ListView list, DynamicObject... cards) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject card : cards) {
            rows.add(new ListSelectedRow(card.getPkValue()));
        }
        list.<BillList>getControl("billlistap").setSelectedRows(rows);
        return list;
    }

    @Test
    void unauditAndDeleteRefuseCardsNotAddedInTheCurrentPeriodAndLogOtherDeletes() {
        Host.login(1L, "user", orgA.getLong("id"));
        ListView list = open(new FormShowParameter());

        // Unaudit with A1 selected returns null and names only A1, the card from the earlier
        // period; no log row is written.
        assertNull(Host.operate(select(list, cardA1, cardA2), "unaudit"));
        assertEquals(List.of("资产编码[A1]非本期新增，不能做反审核、删除操作"), list.getMessages());
        assertTrue(Store.all("fa_illegal_operate_log").isEmpty());

        // Deleting A2 alone goes through: the card is gone and a log row holds org A and a text
        // naming the entity, operation and number.
        Host.operate(select(list, cardA2), "delete");
        DynamicObject log = Store.all("fa_illegal_operate_log").get(0);
        assertEquals(orgA.getPkValue(), log.get("org"));
        assertEquals("非法财务卡片操作：单据fa_card_fin非标准产品操作delete资产编码[A2]", log.getString("operatelog"));
        assertNull(Store.get("fa_card_fin", cardA2.getPkValue()));
    }

    @Test
    void initialCardsWithoutAPeriodAskForARefreshAndUnauditsAreLogged() {
        Host.login(1L, "user", orgA.getLong("id"));
        DynamicObject initial = Store.put("fa_initcard_fin", "number", "I1", "org", orgA, "depreuse", useMain);
        DynamicObject current = Store.put("fa_initcard_fin", "number", "I2", "org", orgA, "depreuse", useMain);
        // I1 has period 0 and biz period 5, I2 has 5 for both; only I1 is refused, with the
        // refresh message, while I2's unaudit is logged.
        cardRow(initial, 0L, 5L);
        cardRow(current, 5L, 5L);
        // The initial card list opens with only the org and use columns.
        ListView list = Host.openList("fa_initcard_fin", new FormShowParameter(), List.of("org.id", "depreuse.name"),
            new FaFinCardFilterList());

        assertNull(Host.operate(select(list, initial, current), "unaudit"));
        assertEquals(List.of("资产编码[I1]数据不存在或者被修改，请刷新重试。"), list.getMessages());
        assertEquals("非法财务卡片操作：单据fa_initcard_fin非标准产品操作unaudit资产编码[I2]",
            Store.all("fa_illegal_operate_log").get(0).getString("operatelog"));
    }
}
