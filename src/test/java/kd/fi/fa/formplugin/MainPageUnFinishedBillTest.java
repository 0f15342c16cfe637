/*
 * Checks MainPageUnFinishedBill, a card opened under a main page. For the page's org and the main
 * book's current period, it counts the unfinished bills of each bill type, shows each count as
 * label text, and on a label click opens that bill's list with a serialized QFilter in its custom
 * params. The seeded bills sit just inside and just outside each condition, so the expected counts
 * pin down which bills are included.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class MainPageUnFinishedBillTest {

    /**
     * Start of the given day in the system zone; the year is fixed, so only the month and day
     * vary.
     */
    private static Date day(int month, int dayOfMonth) {
        return Date.from(LocalDate.of(2024, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void countsTheUnfinishedBillsAndOpensTheirList() {
        Host.reset();
        DynamicObject org = Store.put("bos_org", "name", "A");
        DynamicObject other = Store.put("bos_org", "name", "B");
        DynamicObject use = Store.put("fa_depreuse");
        DynamicObject period = Store.put("fa_period", "begindate", day(3, 1), "enddate", day(3, 31));
        Store.put("fa_assetbook", "org", org, "ismainbook", true, "depreuse", use, "curperiod", period);
        // In org A and within the period, status A on the last day and status B on the first day
        // count. The audited bill, the bill dated after the period and the org B bill do not,
        // which gives 2.
        Store.put("fa_clearbill", "org", org, "billstatus", "A", "cleardate", day(3, 31));
        Store.put("fa_clearbill", "org", org, "billstatus", "B", "cleardate", day(3, 1));
        Store.put("fa_clearbill", "org", org, "billstatus", "C", "cleardate", day(3, 5));
        Store.put("fa_clearbill", "org", org, "billstatus", "A", "cleardate", day(4, 1));
        Store.put("fa_clearbill", "org", other, "billstatus", "A", "cleardate", day(3, 5));
        // The only asset card, merged and in status A, is the one counted for fa_asset_card.
        DynamicObject merged = Store.put("fa_asset_card", "org", org, "billstatus", "A", "mergedcard", true);
        // Three status-B finance cards in the current period; the count of 2 leaves out the one
        // whose real card is merged and which the merged asset card's finentry references.
        DynamicObject fin = Store.put("fa_card_fin", "org", org, "billstatus", "B", "depreuse", use, "period", period,
            "realcard", Store.put("fa_card_real", "mergedcard", true));
        for (int i = 0; i < 2; i++) {
            Store.put("fa_card_fin", "org", org, "billstatus", "B", "depreuse", use, "period", period,
                "realcard", Store.put("fa_card_real", "number", "R" + i));
        }
        merged.getDynamicObjectCollection("finentry").addNew().set("fincard", fin);
        Store.save(merged);

        FormView page = Host.openForm("fa_mainpage", null);
        // Org is set on the parent page before the card opens with that page as its parent.
        Host.setValue(page, "org", org);
        FormView card = Host.openForm("fa_mainpage_unfinished", page, new MainPageUnFinishedBill());
        assertEquals("2", card.<Label>getControl("fa_clearbill").getText());
        assertEquals("2", card.<Label>getControl("fa_card_fin").getText());
        assertEquals("1", card.<Label>getControl("fa_asset_card").getText());
        assertEquals("0", card.<Label>getControl("fa_depreadjustbill").getText());

        Host.click(card, "fa_clearbill");
        ListShowParameter shown = (ListShowParameter) card.getShownForms().get(0);
        assertEquals("fa_clearbill", shown.getBillFormId());
        // Deserializing the filter from the custom param and loading with it returns the same two
        // clear bills that the label counted.
        QFilter filter = QFilter.fromSerializedString((String) shown.getCustomParam(MainPageUnFinishedBill.MAIN_PAGE_UN_FINISH_FILTER));
        assertEquals(2, Store.load("fa_clearbill", filter.toArray()).size());
    }
}
