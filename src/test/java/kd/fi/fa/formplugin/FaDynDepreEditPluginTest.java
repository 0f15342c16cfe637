/*
 * Tests FaDynDepreEditPlugin, the form that keeps the set of cards in a book's
 * dynamic-depreciation scheme. given() seeds four cards and their fa_card_dynamic records for one
 * main book at a chosen book status. open() passes the book id as the custom param "bookid". The
 * tests pick cards through the F7, save, and check the stored dynamic records, the
 * need-depreciation flags and the checks that refuse a save.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaDynDepreEditPluginTest {

    private DynamicObject org;
    private DynamicObject book;

    /** Cards 1..4 of the org at the book's start: 1 in the scheme, 2 and 3 free, 4 in another scheme. */
    private void given(String bookStatus) {
        Host.reset();
        org = Store.put("bos_org", "name", "A");
        Store.put("fa_period", "id", 202401L, "begindate", Date.valueOf("2024-01-01"));
        book = Store.put("fa_assetbook", "org", org, "depreuse", 7L, "startperiod", 202401L, "curperiod", 202401L,
            "status", bookStatus, "ismainbook", true);
        for (long id = 1; id <= 4; id++) {
            // Each real card's masterid equals its id, and it is READY. Its fin card spans
            // business period 0 to a far end period, so it is live at the book's start.
            Store.put("fa_card_real", "id", id, "number", "C" + id, "org", org, "masterid", id, "bizstatus", "READY");
            Store.put("fa_card_fin", "realcard", id, "org", org, "depreuse", 7L, "assetbook", book.getPkValue(),
                "bizperiod", 0L, "endperiod", 99999999999L);
        }
        // Card 1 is the scheme's member: its dynamic record is of type fa_dyndepre, and its
        // changebillid is the book itself.
        Store.put("fa_card_dynamic", "realcard", 1L, "entityname", "fa_dyndepre", "changebillid", book.getPkValue(),
            "assetbook", book.getPkValue(), "depreuse", 7L);
        // Card 4 is tied to the book only by a record of another type, which still keeps it out of
        // the F7.
        Store.put("fa_card_dynamic", "realcard", 4L, "entityname", "fa_change_dept", "assetbook", book.getPkValue());
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_dyndepre");
        parameter.setCustomParam("bookid", book.getPkValue());
        return Host.openForm(parameter, null, new FaDynDepreEditPlugin());
    }

    private static List<Object> gridCards(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("realcard_id")).collect(Collectors.toList());
    }

    @Test
    void pickingCardsAndSavingReplacesTheSchemeCards() {
        given("A");
        Store.put("fa_card_dynamic", "realcard", 1L, "entityname", "fa_change_dept", "assetbook", book.getPkValue(),
            "depreuse", 7L);
        FormView view = open();
        // Only the fa_dyndepre record is loaded into the grid, although card 1 also has a
        // fa_change_dept record. The start period comes from the book.
        assertEquals(List.of(1L), gridCards(view));
        assertEquals(202401L, view.getModel().getValue("startperiod_id"));

        ListShowParameter f7 = Host.openF7(view, "realcard", 0);
        Set<Object> offered = Host.choices(f7).stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        // Card 1 is already in the grid and card 4 has a dynamic record of another type, so only
        // cards 2 and 3 are offered.
        assertEquals(Set.of(2L, 3L), offered);
        Host.closeShown(view, f7, new kd.bos.entity.datamodel.ListSelectedRowCollection() {
            {
                add(new kd.bos.entity.datamodel.ListSelectedRow(2L));
            }
        });
        // Picking card 2 in row 0's F7 replaces card 1 in the grid.
        assertEquals(List.of(2L), gridCards(view));

        Host.clickItem(view, "toolbarap", "save");
        assertEquals("保存成功", view.getNotifications().get(0));
        Set<Object> stored = Store.all("fa_card_dynamic").stream().filter(d -> "fa_dyndepre".equals(d.get("entityname")))
            .map(d -> d.get("realcard_id")).collect(Collectors.toSet());
        // After save, the fa_dyndepre records hold only card 2. The fa_change_dept records of
        // cards 1 and 4 are kept.
        assertEquals(Set.of(2L), stored);
        assertEquals(Set.of(1L, 4L), Store.all("fa_card_dynamic").stream().filter(d -> "fa_change_dept".equals(d.get("entityname")))
            .map(d -> d.get("realcard_id")).collect(Collectors.toSet()));
        Set<Object> needDepre = Store.all("fa_card_fin").stream().filter(d -> d.getBoolean("isneeddepre"))
            .map(d -> d.get("realcard_id")).collect(Collectors.toSet());
        // Both the removed card 1 and the added card 2 end up flagged as needing depreciation.
        assertEquals(Set.of(1L, 2L), needDepre);
    }

    @Test
    void saveChecksTheBookVouchersAndChanges() {
        given("C");
        FormView view = open();
        // A book with status C refuses the save with an exception.
        assertEquals("对应账簿已结束初始化，不允许操作",
            assertThrows(KDBizException.class, () -> Host.clickItem(view, "toolbarap", "save")).getMessage());

        given("A");
        FormView unchanged = open();
        Host.clickItem(unchanged, "toolbarap", "save");
        // Saving without any change gives a notification, not an exception.
        assertEquals(List.of("无须保存，没有变化数据"), unchanged.getNotifications());

        DynamicObject clear = Store.create("fa_clearbill");
        clear.set("billno", "QL-1");
        clear.set("org", org);
        clear.set("cleardate", Date.valueOf("2024-01-15"));
        clear.getDynamicObjectCollection("detail_entry").addNew().set("realcard", 1L);
        // A clear bill that covers card 1 counts as later business on it. Deleting the grid rows
        // then makes save fail with the bill number in the message.
        Store.save(clear);
        unchanged.getModel().deleteEntryData("entryentity");
        assertEquals("删除的卡片存在后续业务，不允许操作：QL-1",
            assertThrows(KDBizException.class, () -> Host.clickItem(unchanged, "toolbarap", "save")).getMessage());

        // A vouchered split sum in 202402, after the start period, also refuses the save, even
        // though the clear bill still exists.
        Store.put("fa_depre_splitsum", "org", org, "depreuse", 7L, "period", 202402L, "isvoucher", true);
        assertEquals("当期或后续期间折旧汇总已生成凭证，操作失败。",
            assertThrows(KDBizException.class, () -> Host.clickItem(unchanged, "toolbarap", "save")).getMessage());
    }
}
