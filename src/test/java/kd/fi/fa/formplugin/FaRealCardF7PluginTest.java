/*
 * Runs FaRealCardF7Plugin on the fa_realcard_listf7 picker opened from new bills of several
 * entities in one org, and checks which cards each bill type refuses, by double click or btnok
 * pick, with which notification, and how the filter grid narrows the rows. The card helper puts a
 * real card, its base card and one in-force financial card; picker builds the bill, sets its
 * fields and opens the picker over fa_card_real_base.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaRealCardF7PluginTest {

    private DynamicObject org;
    private DynamicObject use;
    private DynamicObject march;

    private static Date day(int month, int dayOfMonth) {
        return Date.from(LocalDate.of(2024, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @BeforeEach
    void org() {
        Host.reset();
        org = Store.put("bos_org", "name", "A");
        Host.login(1L, "user", org.getLong("id"));
        use = Store.put("fa_depreuse");
        // The biz period of every financial card and the period of the adjustment bill.
        march = Store.put("fa_period", "id", 202403L);
    }

    /** A real card (and base card) of the org from the day, its finance card in force: original, accumulated, month depreciation. */
    private void card(long id, String number, Date from, String original, String accumDepre, String monthDepre) {
        for (String entity : List.of("fa_card_real", "fa_card_real_base")) {
            Store.put(entity, "id", id, "number", number, "org", org, "isbak", false, "realaccountdate", from);
        }
        // endperiod lies past any period, keeping this version in force; isneeddepre is false and
        // no book or period is set.
        Store.put("fa_card_fin", "realcard", Store.get("fa_card_real", id), "org", org, "depreuse", use, "bizperiod", march,
            "endperiod", 99999999999L, "isneeddepre", false, "originalval", new BigDecimal(original),
            "accumdepre", new BigDecimal(accumDepre), "monthdepre", new BigDecimal(monthDepre));
    }

    /** A new bill of the entity in the org, the fields entered, and the real card picker opened from it. */
    private ListView picker(String entity, Object... fieldsAndValues) {
        FormView bill = Host.openForm(entity, null);
        Host.setValue(bill, "org", org);
        // Arguments alternate field name and value, so they must come in pairs.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Host.setValue(bill, (String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // Built as a base card list, then given the picker form id.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        parameter.setFormId("fa_realcard_listf7");
        return Host.openPicker(bill, parameter, new FaRealCardF7Plugin());
    }

    @ParameterizedTest
    @CsvSource({"fa_clearbill, cleardate", "fa_change_dept, changedate"})
    void clearAndDepartmentChangeBillsTakeCardsOfTheOrgOnTheirDate(String entity, String dateField) {
        // OLD starts before the bill date and NEW after it, so only OLD is an available card; this
        // holds for both entities with their own date fields.
        card(1L, "OLD", day(3, 1), "100", "0", "0");
        card(2L, "NEW", day(4, 1), "100", "0", "0");
        ListView picker = picker(entity, dateField, day(3, 31));
        assertFalse(Host.doubleClickRow(picker, 1));
        assertEquals(List.of("1张卡片在单据日期不是本组织的可用卡片：NEW"), picker.getNotifications());
        assertTrue(Host.doubleClickRow(picker, 0));
    }

    @Test
    void impairmentBillTakesCardsWithValueLeft() {
        // SPENT is depreciated 100 of 100, leaving nothing to impair; LEFT has 60 left. A pick
        // that includes SPENT is refused.
        card(1L, "SPENT", day(3, 1), "100", "100", "0");
        card(2L, "LEFT", day(3, 1), "100", "40", "0");
        ListView picker = picker("fa_asset_devalue", "depreuse", use, "businessdate", day(3, 31));
        assertFalse(Host.pick(picker, "btnok", 1L, "SPENT", 2L, "LEFT"));
        assertEquals(List.of("1张卡片没有可减值的财务卡片：SPENT"), picker.getNotifications());
        assertTrue(Host.pick(picker, "btnok", 2L, "LEFT"));
    }

    @Test
    void depreciationAdjustmentBillTakesDepreciatedCardsNotYetAdjusted() {
        // ZERO has no depreciation, DONE is already on an adjustment bill for this use and period,
        // and only GOOD passes; each refusal adds its own notification in order.
        card(1L, "ZERO", day(3, 1), "100", "0", "0");
        card(2L, "DONE", day(3, 1), "100", "10", "10");
        card(3L, "GOOD", day(3, 1), "100", "10", "10");
        Store.put("fa_depreadjustbill", "org", org, "depreuse", use, "period", march)
            .getDynamicObjectCollection("entryentity").addNew().set("realcard", Store.get("fa_card_real", 2L));
        ListView picker = picker("fa_depreadjustbill", "depreuse", use, "period", march);
        assertFalse(Host.doubleClickRow(picker, 0));
        assertFalse(Host.doubleClickRow(picker, 1));
        assertEquals(List.of("已计提折旧且折旧额不为0、非工作量法的卡片才能做折旧调整单。不满足要求卡片编码：ZERO",
            "卡片本期已做过折旧调整，不能重复调整：DONE"), picker.getNotifications());
        assertTrue(Host.doubleClickRow(picker, 2));
    }

    @Test
    void filterGridNarrowsThePickerRows() {
        card(1L, "PC-100", day(3, 1), "1", "0", "0");
        card(2L, "PC-200", day(3, 1), "1", "0", "0");
        card(3L, "DESK-1", day(3, 1), "1", "0", "0");
        ListView picker = picker("fa_clearbill");
        // The filter grid offers these seven fields in this order.
        assertEquals(List.of("number", "masterid", "isbak", "bizstatus", "justrealcard", "sourceflag", "realaccountdate"),
            picker.<FilterGrid>getControl("ffiltergrid").getFilterColumns().stream().map(c -> c.get("fieldName"))
                .collect(Collectors.toList()));
        assertEquals(3, picker.getRows().size());
        // A like filter on number keeps only the two PC cards.
        assertEquals(List.of("PC-100", "PC-200"), Host.filterPicker(picker, "number", "like", "%PC%").stream()
            .map(r -> r.getString("number")).collect(Collectors.toList()));
    }
}
