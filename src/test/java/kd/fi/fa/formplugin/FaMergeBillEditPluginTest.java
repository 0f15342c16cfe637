/*
 * Exercises FaMergeBillEditPlugin on fa_mergebill forms opened through Host, for an org whose two
 * asset books share the current period and currency, book 11 being the main one. The card helper
 * builds real, base and financial cards; tests then pick the target card through the realcard F7,
 * add merged cards through the out_add_row list, and check the recomputed entry amounts, which
 * cards are offered, the refusals with their messages, and the save, submit and audit path. The
 * last test puts FaRealCardF7Plugin on the out list to check the picker's own refusals.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaMergeBillEditPluginTest {

    /**
     * Seeded by books before every test; book2 is kept so a test can move its current period away
     * from the main book's.
     */
    private DynamicObject org;
    private DynamicObject use1;
    private DynamicObject use2;
    private DynamicObject march;
    private DynamicObject book2;

    /**
     * Local midnight of the given month and day in a fixed year.
     */
    private static Date day(int month, int dayOfMonth) {
        return Date.from(LocalDate.of(2024, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @BeforeEach
    void books() {
        Host.reset();
        org = Store.put("bos_org", "name", "A");
        Host.login(1L, "user", org.getLong("id"));
        // Permission row for user 1 on fa_mergebill in this org only.
        Store.put("perm_userperm", "user", 1L, "org", org, "entitynum", "fa_mergebill", "permitem", "47156aff000000ac");
        use1 = Store.put("fa_depreuse");
        use2 = Store.put("fa_depreuse");
        // The current period of both books; its id and end date feed the bill's merge period and
        // merge date.
        march = Store.put("fa_period", "id", 202403L, "begindate", day(3, 1), "enddate", day(3, 31));
        DynamicObject cny = Store.put("bd_currency");
        // Book 11 is the main book under use1 and book 12 the other under use2; card ties
        // financial cards to them by these ids.
        Store.put("fa_assetbook", "id", 11L, "org", org, "ismainbook", true, "depreuse", use1, "curperiod", march,
            "basecurrency", cny);
        book2 = Store.put("fa_assetbook", "id", 12L, "org", org, "ismainbook", false, "depreuse", use2,
            "curperiod", march, "basecurrency", cny);
    }

    /** A real card (and its base card) of the org, with a financial card in force for each use given. */
    private long card(long id, String number, String sourceFlag, String values, DynamicObject... uses) {
        // Real card and base card get the same id, number, org and status.
        for (String entity : List.of("fa_card_real", "fa_card_real_base")) {
            Store.put(entity, "id", id, "number", number, "org", org, "masterid", id, "isbak", false, "bizstatus", "READY",
                "justrealcard", false, "sourceflag", sourceFlag, "realaccountdate", day(2, 1));
        }
        // values holds original value, accumulated depreciation, month depreciation, pre residual
        // value and period id, so 1000,1200,100,50,202403 is a card depreciated in the current
        // period.
        String[] v = values.split(",");
        for (DynamicObject use : uses) {
            // Financial card id is the real id times 10 plus 1 for use1 or 2 for use2, so 1001
            // under use2 gives 10012; endperiod lies past any period, keeping the card in force.
            long finId = id * 10 + (use == use1 ? 1 : 2);
            Store.put("fa_card_fin", "id", finId, "realcard", Store.get("fa_card_real", id), "depreuse", use,
                "org", org, "number", number, "period", Long.parseLong(v[4]),
                "assetbook", use == use1 ? 11L : 12L, "bizperiod", Long.parseLong(v[4]), "endperiod", 99999999999L,
                "originalval", new BigDecimal(v[0]), "accumdepre", new BigDecimal(v[1]), "monthdepre",
                new BigDecimal(v[2]), "preresidualval", new BigDecimal(v[3]));
            Store.put("fa_card_fin_base", "id", finId, "realcard", Store.get("fa_card_real", id), "depreuse", use);
        }
        return id;
    }

    /**
     * Selected rows for the given pks, used as what a closed list returns.
     */
    private static ListSelectedRowCollection chosen(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    /**
     * Sorted pks, so the assertions do not depend on record order.
     */
    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(r -> r.getPkValue()).sorted().collect(Collectors.toList());
    }

    @Test
    void mergesTheChosenCardsIntoTheTargetCard() {
        long target = card(1001L, "T", null, "100,0,0,0,202403", use1, use2);
        long a = card(1002L, "A", null, "1000,1200,100,50,202403", use1, use2);
        long b = card(1003L, "B", null, "500,300,20,10,202402", use1, use2);
        // A card changed this period keeps its old version ended before it: not read.
        Store.put("fa_card_fin", "id", 99L, "realcard", Store.get("fa_card_real", a), "depreuse", use1,
            "assetbook", 11L, "bizperiod", 202401L, "endperiod", 202402L, "originalval", new BigDecimal("7"));

        FormView bill = Host.openForm("fa_mergebill", null, new FaMergeBillEditPlugin());
        DynamicObjectCollection in = bill.getModel().getEntryEntity("inentryentity");
        // A new bill gets one in row per book use, main use first.
        assertEquals(List.of(use1.getPkValue(), use2.getPkValue()),
            in.stream().map(r -> r.getDynamicObject("indepreuse").getPkValue()).collect(Collectors.toList()));
        assertEquals(march.getPkValue(), bill.getModel().getDataEntity().getDynamicObject("mergeperiod").getPkValue());
        // The merge date is the current period's end date; the type is 1 and locked.
        assertEquals(day(3, 31), bill.getModel().getValue("mergedate"));
        assertEquals("1", bill.getModel().getValue("type"));
        assertFalse(bill.isEnabled("type"));

        // An org without books and one without permission are added; only the permitted org with
        // books is offered until user 1 is admin, when the org with a book but no permission joins
        // it, making 2.
        Store.put("bos_org", "name", "without books");
        Store.put("fa_assetbook", "org", Store.put("bos_org", "name", "not permitted"), "curperiod", march);
        assertEquals(List.of(org.getPkValue()), ids(Host.choices(Host.openF7(bill, "org", -1))));
        Store.put("bos_user", "id", 1L, "isadmin", true);
        assertEquals(2, Host.choices(Host.openF7(bill, "org", -1)).size());

        ListShowParameter inF7 = Host.openF7(bill, "realcard", -1);
        // All three cards are offered as target.
        assertEquals(List.of(target, a, b), ids(Host.choices(inF7)));
        // Choosing T fills the in rows with T; row 1, under use2, gets financial card 10012, that
        // is 1001 times 10 plus 2.
        Host.closeShown(bill, inF7, chosen(target));
        assertEquals(target, in.get(1).getDynamicObject("inrealcard").getPkValue());
        assertEquals(10012L, in.get(1).getDynamicObject("infincard").getPkValue());
        assertEquals(target, in.get(0).getLong("inrealcardmasterid"));

        Host.clickItem(bill, "out_toolbarap", "out_add_row");
        ListShowParameter outList = (ListShowParameter) bill.getShownForms().get(0);
        // The out list opens as fa_realcard_listf7 and leaves out the target T.
        assertEquals("fa_realcard_listf7", outList.getFormId());
        assertEquals(List.of(a, b), ids(Host.choices(outList)));
        Host.closeShown(bill, outList, chosen(a, b));
        DynamicObjectCollection out = in.get(0).getDynamicObjectCollection("outentryentity");
        // The out rows go under the first in row, one per chosen card.
        assertEquals(2, out.size());
        // A's month depreciation of the current period is taken out of its accumulated amount; B's is older.
        assertEquals(new BigDecimal("1100"), out.get(0).getBigDecimal("outaccumdepre"));
        assertEquals(new BigDecimal("300"), out.get(1).getBigDecimal("outaccumdepre"));
        // In totals: original 1000 plus 500 gives 1500; in row 1, accumulated 1100 plus 300 gives
        // 1400 and residual 50 plus 10 gives 60.
        assertEquals(new BigDecimal("1500"), in.get(0).getBigDecimal("inoriginalval"));
        assertEquals(new BigDecimal("1400"), in.get(1).getBigDecimal("inaccumdepre"));
        assertEquals(new BigDecimal("60"), in.get(1).getBigDecimal("inpreresidualval"));
        // The target and the merged cards are no longer offered.
        assertEquals(List.of(), ids(Host.choices(Host.openF7(bill, "realcard", -1))));

        // Deleting out row 0, card A, leaves only B's master id and drops the original total to
        // 500.
        Host.deleteEntryRows(bill, "outentryentity", 0);
        assertEquals(List.of(b), in.stream().flatMap(r -> r.getDynamicObjectCollection("outentryentity").stream())
            .map(r -> r.getLong("outrealcardmasterid")).distinct().collect(Collectors.toList()));
        assertEquals(new BigDecimal("500"), in.get(0).getBigDecimal("inoriginalval"));

        // After save, submit and audit the stored bill has status C and keeps the recomputed
        // amount.
        Host.operate(bill, "save");
        Host.operate(bill, "submit");
        Host.operate(bill, "audit");
        DynamicObject saved = Store.all("fa_mergebill").get(0);
        assertEquals("C", saved.getString("billstatus"));
        assertEquals(new BigDecimal("500"), saved.getDynamicObjectCollection("inentryentity").get(1).getBigDecimal("inoriginalval"));
    }

    @Test
    void rejectsCardsTheMergeCannotTake() {
        // A lease-sourced card, a card whose status is INUSE, and a card with only a use1
        // financial card.
        long lease = card(1004L, "L", "LEASECONTRACT", "1,0,0,0,202403", use1, use2);
        long taken = card(1005L, "N", null, "1,0,0,0,202403", use1, use2);
        Store.get("fa_card_real", taken).set("bizstatus", "INUSE");
        long oneUse = card(1006L, "C", null, "1,0,0,0,202403", use1);
        FormView bill = Host.openForm("fa_mergebill", null, new FaMergeBillEditPlugin());

        // Setting a refused target clears the field and adds a notification with the count and
        // number.
        Host.setValue(bill, "realcard", Store.get("fa_card_real", lease));
        assertNull(bill.getModel().getValue("realcard"));
        assertEquals("1张卡片来源于租赁合同，不能选择：L", bill.getNotifications().get(0));
        Host.setValue(bill, "realcard", Store.get("fa_card_real", taken));
        assertNull(bill.getModel().getValue("realcard"));
        assertEquals("1张卡片在单据日期不是本组织的可用卡片：N", bill.getNotifications().get(1));

        Host.clickItem(bill, "out_toolbarap", "out_add_row");
        FormShowParameter outList = bill.getShownForms().get(0);
        // Closing the out list with a card that has no use2 financial card throws with the use
        // mismatch message.
        KDBizException e = assertThrows(KDBizException.class, () -> Host.closeShown(bill, outList, chosen(oneUse)));
        assertEquals("转入卡片折旧用途与转出卡片折旧用途不一致，暂不支持合并。", e.getMessage());

        FormView cleared = Host.openForm("fa_mergebill", null, new FaMergeBillEditPlugin());
        // Clearing the org empties the in entry.
        Host.setValue(cleared, "org", null);
        assertEquals(0, cleared.getModel().getEntryRowCount("inentryentity"));

        DynamicObject other = Store.put("bos_org", "name", "B");
        // Org B's only book is main, under use2, in period 202404; switching the bill to B
        // rebuilds the in rows and the merge period from it.
        Store.put("fa_assetbook", "org", other, "ismainbook", true, "depreuse", use2, "curperiod",
            Store.put("fa_period", "id", 202404L));
        FormView moved = Host.openForm("fa_mergebill", null, new FaMergeBillEditPlugin());
        Host.setValue(moved, "org", other);
        assertEquals(List.of(use2.getPkValue()), moved.getModel().getEntryEntity("inentryentity").stream()
            .map(r -> r.getDynamicObject("indepreuse").getPkValue()).collect(Collectors.toList()));
        assertEquals(202404L, moved.getModel().getDataEntity().getDynamicObject("mergeperiod").getPkValue());
    }

    @Test
    void tellsOfUnequalPeriodsAndOfAMissingMainBook() {
        // Moving book2 to an earlier period makes the opened bill notify that the books' periods
        // differ.
        book2.set("curperiod", Store.put("fa_period", "id", 202402L));
        FormView bill = Host.openForm("fa_mergebill", null, new FaMergeBillEditPlugin());
        assertEquals(List.of("组织下各资产账簿的当前期间不一致，请先将各账簿处理到同一期间。"), bill.getNotifications());

        DynamicObject other = Store.put("bos_org", "name", "B");
        // Org B has a book but none marked main, so opening the realcard F7 throws asking for a
        // main book.
        Store.put("fa_assetbook", "org", other, "ismainbook", false, "depreuse", use1, "curperiod", march);
        Host.login(1L, "user", other.getLong("id"));
        FormView noMainBook = Host.openForm("fa_mergebill", null, new FaMergeBillEditPlugin());
        KDBizException e = assertThrows(KDBizException.class, () -> Host.openF7(noMainBook, "realcard", -1));
        assertEquals("请设置主账簿", e.getMessage());
    }

    @Test
    void realCardPickerLetsThroughOnlyTheCardsTheMergeCanTake() {
        // T's period is earlier here, so it is no longer the target; A's period is the current
        // one.
        card(1001L, "T", null, "100,0,0,0,202402", use1, use2);
        long a = card(1002L, "A", null, "1000,1200,100,50,202403", use1, use2);
        long b = card(1003L, "B", null, "500,300,20,10,202402", use1, use2);
        long lease = card(1004L, "L", "LEASECONTRACT", "1,0,0,0,202402", use1, use2);
        FormView bill = Host.openForm("fa_mergebill", null, new FaMergeBillEditPlugin());
        Host.clickItem(bill, "out_toolbarap", "out_add_row");
        // The picker plugin runs on the out list; rows follow card order, so row 3 is L and row 2
        // is B.
        ListView picker = Host.openPicker(bill, (ListShowParameter) bill.getShownForms().get(0), new FaRealCardF7Plugin());

        assertEquals(lease, picker.getRows().get(3).getPkValue());
        // Double click on the lease row is refused with a notification and the picker stays open.
        assertFalse(Host.doubleClickRow(picker, 3));
        assertEquals("1张卡片来源于租赁合同，不能选择：L", picker.getNotifications().get(0));
        assertFalse(picker.isClosed());
        // Picking A and B with btnok is refused because A has business in the main book's current
        // period; B alone by double click goes into the out entry.
        assertFalse(Host.pick(picker, "btnok", a, "A", b, "B"));
        assertEquals("1张卡片在主账簿当前期间已发生业务，不能选择：A", picker.getNotifications().get(1));
        assertTrue(Host.doubleClickRow(picker, 2));
        DynamicObjectCollection out = bill.getModel().getEntryEntity("inentryentity").get(0).getDynamicObjectCollection("outentryentity");
        assertEquals(List.of((Object) b), out.stream().map(r -> r.getDynamicObject("outrealcard").getPkValue()).collect(Collectors.toList()));
    }
}
