/*
 * Opens the asset card list with FaAssetCardListPlugin through Host.openList. It checks the rows,
 * the org filter choices, the finance columns read from each row's finance card, the summary
 * totals, a link click and the export. cards() builds two orgs whose books share one currency and
 * one current period, finance cards F1 and F2, and four asset cards, then logs in with permission
 * on org A only. By default R1 and R2 are listed: R3 is not audited and B1 belongs to org B.
 */
package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaAssetCardListPluginTest {

    private DynamicObject orgA;
    private DynamicObject useMain;
    private DynamicObject cardR1;
    private DynamicObject finF1;

    /**
     * First day of the month, at start of day in the system zone.
     */
    private static Date day(int year, int month) {
        return Date.from(LocalDate.of(year, month, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves an unmerged asset card with one finentry row that references the finance card, then
     * returns the copy that Store reads back by the saved id.
     */
    private static DynamicObject assetCard(String number, String billstatus, DynamicObject org, DynamicObject finCard) {
        DynamicObject card = Store.create("fa_asset_card");
        card.set("number", number);
        card.set("org", org);
        card.set("billstatus", billstatus);
        card.set("mergedcard", false);
        DynamicObject row = card.getDynamicObjectCollection("finentry").addNew();
        row.set("fincard", finCard);
        return Store.get("fa_asset_card", Store.save(card));
    }

    @BeforeEach
    void cards() {
        Host.reset();
        orgA = Store.put("bos_org", "name", "A");
        DynamicObject orgB = Store.put("bos_org", "name", "B");
        DynamicObject yuan = Store.put("bd_currency", "sign", "¥", "amtprecision", 2);
        useMain = Store.put("fa_depreuse", "name", "主用途");
        // dec2023 falls in the year before jan2024, which is the current period of both books;
        // F1's period is dec2023 and F2's is jan2024.
        DynamicObject dec2023 = Store.put("fa_period", "begindate", day(2023, 12));
        DynamicObject jan2024 = Store.put("fa_period", "begindate", day(2024, 1));
        DynamicObject book = Store.put("fa_assetbook", "org", orgA, "depreuse", useMain, "curperiod", jan2024, "basecurrency", yuan);
        Store.put("fa_assetbook", "org", orgB, "depreuse", useMain, "curperiod", jan2024, "basecurrency", yuan);
        // F1 has original 1200 and 300 depreciated this year, and is audited; F2 below has 800 and
        // 50, with no bill status set.
        finF1 = Store.put("fa_card_fin", "number", "R1", "org", orgA, "assetbook", book, "depreuse", useMain, "basecurrency", yuan,
            "originalval", new BigDecimal("1200"), "addupyeardepre", new BigDecimal("300"), "period", dec2023, "billstatus", "C");
        DynamicObject finF2 = Store.put("fa_card_fin", "number", "R2", "org", orgA, "assetbook", book, "depreuse", useMain,
            "basecurrency", yuan, "originalval", new BigDecimal("800"), "addupyeardepre", new BigDecimal("50"), "period", jan2024);
        cardR1 = assetCard("R1", "C", orgA, finF1);
        assetCard("R2", "C", orgA, finF2);
        // R3 shares F2 with R2 but has status A; B1 also uses F2, in org B.
        assetCard("R3", "A", orgA, finF2);
        assetCard("B1", "C", orgB, finF2);
        Host.login(1L, "user", orgA.getLong("id"));
        // The only permission row, for org A; the org filter is expected to offer A alone.
        Store.put("perm_userperm", "user", 1L, "org", orgA, "entitynum", "fa_asset_card", "permitem", "47156aff000000ac");
    }

    private static ListView open(FormShowParameter parameter) {
        // org.id is the list's filter column, so the first common filter is the org combo.
        return Host.openList("fa_asset_card", parameter, List.of("org.id"), new FaAssetCardListPlugin());
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        // Sorted, because the list does not fix the row order.
        return rows.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void listShowsFinanceColumnsOfEachRealCardFromItsFinanceCard() {
        ListView list = open(new FormShowParameter());
        // books in A and B, the user permitted in A only
        assertEquals(List.of(orgA.getString("id")), ((kd.bos.filter.CommonFilterColumn) list.getFilterContainer()
            .getCommonFilterColumns().get(0)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));

        List<DynamicObject> rows = list.getRows();
        assertEquals(List.of("R1", "R2"), numbers(rows));
        DynamicObject r1 = rows.stream().filter(r -> "R1".equals(r.getString("number"))).findFirst().get();
        assertEquals(0, new BigDecimal("1200").compareTo(r1.getBigDecimal("finentry.fin_originalval")));
        assertEquals("¥", r1.getDynamicObject("finentry.fin_basecurrency").getString("sign"));
        assertEquals("主用途", r1.getString("finentry.fincard.depreuse.name"));
        // the card's period is in the year before its book's current period: nothing depreciated this year yet
        assertEquals(0, BigDecimal.ZERO.compareTo(r1.getBigDecimal("finentry.fin_addupyeardepre")));
        DynamicObject r2 = rows.stream().filter(r -> "R2".equals(r.getString("number"))).findFirst().get();
        assertEquals(0, new BigDecimal("50").compareTo(r2.getBigDecimal("finentry.fin_addupyeardepre")));
        // Totals are keyed by field name, and each is formatted by its number precision, which
        // takes the sign and amtprecision 2 from the currency: 1200 + 800 formats as ¥2,000.00.
        Map<String, String> totals = list.getQueryResult().getSummaryResults().stream()
            .collect(Collectors.toMap(SummaryResult::getFieldName, s -> s.getNumberPrecision().format()));
        // the total of a finance column is the sum over the finance cards, in the rows' one currency
        assertEquals("¥2,000.00", totals.get("fin_originalval"));
    }

    @Test
    void openingFilterNarrowsTheListAndItsOrgDefault() {
        FormShowParameter parameter = new FormShowParameter();
        // A serialized QFilter under "defortFilter" narrows the rows to R2.
        parameter.setCustomParam("defortFilter", new QFilter("number", "=", "R2").toSerializedString());
        assertEquals(List.of("R2"), numbers(open(parameter).getRows()));

        parameter = new FormShowParameter();
        // An org filter under "filter" keeps R1 and R2; R3 and B1 still do not show.
        parameter.setCustomParam("filter", new QFilter("org", "=", orgA.getPkValue()).toSerializedString());
        assertEquals(List.of("R1", "R2"), numbers(open(parameter).getRows()));
    }

    @Test
    void incomingBillStatusFilterShowsCardsOfThatStatusOnly() {
        // M1 has status B and is merged; with a billstatus filter passed and billstatus added as a
        // filter column, only M1 shows, and the audited R1 and R2 do not.
        DynamicObject merged = assetCard("M1", "B", orgA, finF1);
        merged.set("mergedcard", true);
        Store.save(merged);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("filter", new QFilter("billstatus", "=", "B").toSerializedString());
        assertEquals(List.of("M1"), numbers(Host.openList("fa_asset_card", parameter, List.of("org.id", "billstatus"),
            new FaAssetCardListPlugin()).getRows()));
    }

    @Test
    void depreciationUseLinkOpensTheCardWithTheFinanceCardOfTheRowAndReloadsOnClose() {
        ListView list = open(new FormShowParameter());
        // The row index of R1, found by number because the row order is not fixed.
        int row = "R1".equals(list.getRows().get(0).getString("number")) ? 0 : 1;

        // Clicking the depreciation-use name link on R1 is handled (the call returns true) and
        // opens a bill form.
        assertTrue(Host.clickListLink(list, "fincard_depreuse_name", row));

        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("fa_asset_card", shown.getFormId());
        assertEquals(cardR1.getPkValue(), shown.getPkId());
        // The clicked row's finance card travels as the finCardId custom param, alongside the
        // asset card's pk.
        assertEquals(finF1.getPkValue(), shown.getCustomParam("finCardId"));
        finF1.set("originalval", new BigDecimal("99"));
        Store.save(finF1);
        // Closing the shown form with no return data refreshes the list, so R1 now reads the
        // changed original value 99 from F1.
        Host.closeShown(list, shown, null);
        assertEquals(0, new BigDecimal("99").compareTo(list.getRows().get(row).getBigDecimal("finentry.fin_originalval")));
    }

    @Test
    void exportFillsFinanceFieldsOfEachEntryAndClearsLastYearsDepreciation() {
        // Export reads the rows of the default list, so R1 is present, with its finentry filled
        // from F1.
        DynamicObject[] exported = Host.exportList(open(new FormShowParameter()));

        DynamicObject r1 = List.of(exported).stream().filter(r -> "R1".equals(r.getString("number"))).findFirst().get();
        DynamicObject row = r1.getDynamicObjectCollection("finentry").get(0);
        assertEquals(0, new BigDecimal("1200").compareTo(row.getBigDecimal("fin_originalval")));
        assertEquals(useMain.getPkValue(), row.getDynamicObject("fin_depreuse").getPkValue());
        assertEquals("¥", row.getDynamicObject("fin_basecurrency").getString("sign"));
        // F1's depreciation for the year is exported as zero, matching the list, because F1's
        // period lies in the previous year.
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("fin_addupyeardepre")));
    }
}
