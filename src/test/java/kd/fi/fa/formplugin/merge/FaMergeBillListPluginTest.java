/*
 * Tests the merge-bill list plug-in against data kept by Store. Each test resets Host and seeds
 * three orgs. A and B have a main asset book, C has none. It also seeds four merge bills and list
 * permissions on every org, then logs in under org B. open builds the list with "org.id" as filter
 * column 0 and "mergedate" as column 1. The tests read the org combo items, column defaults, page
 * cache and visible rows. They check which org the list starts on and how a search, a passed
 * filter or a passed org changes it.
 */
package kd.fi.fa.formplugin.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaMergeBillListPluginTest {

    private DynamicObject orgA;
    private DynamicObject orgB;

    /**
     * Midnight at the start of the given 2024 day in the system time zone; the tests pass only
     * March and April days.
     */
    private static Date day(int month, int dayOfMonth) {
        return Date.from(LocalDate.of(2024, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @BeforeEach
    void bills() {
        Host.reset();
        orgA = Store.put("bos_org", "name", "A");
        orgB = Store.put("bos_org", "name", "B");
        // C gets no asset book, so the tests expect it to be left out of the org choices even
        // though the user holds permission on it.
        DynamicObject noBook = Store.put("bos_org", "name", "C");
        DynamicObject period = Store.put("fa_period", "id", 202403L);
        Store.put("fa_assetbook", "org", orgA, "ismainbook", true, "curperiod", period);
        Store.put("fa_assetbook", "org", orgB, "ismainbook", true, "curperiod", period);
        Store.put("fa_mergebill", "number", "A-3", "org", orgA, "mergedate", day(3, 10));
        Store.put("fa_mergebill", "number", "A-4", "org", orgA, "mergedate", day(4, 10));
        Store.put("fa_mergebill", "number", "B-3", "org", orgB, "mergedate", day(3, 10));
        Store.put("fa_mergebill", "number", "C-3", "org", noBook, "mergedate", day(3, 10));
        // Org B is the login org, so a list opened without a filter or org is expected to start on
        // B.
        Host.login(1L, "user", orgB.getLong("id"));
        for (DynamicObject org : List.of(orgA, orgB, noBook)) {
            Store.put("perm_userperm", "user", 1L, "org", org, "entitynum", "fa_mergebill", "permitem", "47156aff000000ac");
        }
    }

    private static ListView open(FormShowParameter parameter) {
        // The order of this list fixes the column indexes that column() reads: 0 is the org, 1 the
        // merge date.
        return Host.openList("fa_mergebill", parameter, List.of("org.id", "mergedate"), new FaMergeBillListPlugin());
    }

    /**
     * Sorted so the assertions do not depend on the order in which the list returns its rows.
     */
    private static List<String> numbers(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    private static CommonFilterColumn column(ListView list, int index) {
        return (CommonFilterColumn) list.getFilterContainer().getCommonFilterColumns().get(index);
    }

    @Test
    void listsTheUsersOrgAndSearchesAnother() {
        // With no parameter, the combo offers only A and B, the cached org is B, only B-3 shows,
        // and the org F7 offers the same two orgs.
        ListView list = open(new FormShowParameter());
        assertEquals(List.of("A", "B"), column(list, 0).getComboItems().stream()
            .map(i -> i.getCaption().toString()).collect(Collectors.toList()));
        assertEquals(orgB.getString("id"), list.getPageCache().get("org"));
        assertEquals(List.of("B-3"), numbers(list.getRows(), "number"));
        assertEquals(List.of("A", "B"), numbers(Host.openFilterF7(list, "org.id"), "name"));

        // Searching for org A shows both A bills whatever their month, caches A as the org and
        // records "true" under isClickOrg.
        Host.searchList(list, Map.of("org.id", List.of(orgA.getString("id"))));
        assertEquals(List.of("A-3", "A-4"), numbers(list.getRows(), "number"));
        assertEquals(orgA.getString("id"), list.getPageCache().get("org"));
        assertEquals("true", list.getPageCache().get("isClickOrg"));
    }

    @Test
    void takesTheFilterOrTheOrgItIsOpenedWith() {
        // Both conditions of the passed filter reach the columns: the date default becomes the
        // string "2024-04-01" and the org default is A. Only A-4 (10 April, on or after 1 April)
        // passes both.
        FormShowParameter linked = new FormShowParameter();
        linked.setCustomParam("filter", new QFilter("mergedate", ">=", day(4, 1))
            .and(new QFilter("org", "=", orgA.getLong("id"))).toSerializedString());
        ListView list = open(linked);
        assertEquals(List.of("2024-04-01"), column(list, 1).getDefaultValues());
        assertEquals(List.of(orgA.getString("id")), column(list, 0).getDefaultValues());
        assertEquals(List.of("A-4"), numbers(list.getRows(), "number"));

        // A passed filter with no org condition falls back to the login org B for the org column.
        FormShowParameter dated = new FormShowParameter();
        dated.setCustomParam("filter", new QFilter("mergedate", ">=", day(3, 1)).toSerializedString());
        assertEquals(List.of(orgB.getString("id")), column(open(dated), 0).getDefaultValues());

        // An org passed as the "org" custom parameter decides the rows: both A bills.
        FormShowParameter byOrg = new FormShowParameter();
        byOrg.setCustomParam("org", orgA.getString("id"));
        ListView orgList = open(byOrg);
        // the column keeps the panel's own choices: every org
        assertEquals(3, column(orgList, 0).getComboItems().size());
        assertEquals(List.of("A-3", "A-4"), numbers(orgList.getRows(), "number"));
    }
}
