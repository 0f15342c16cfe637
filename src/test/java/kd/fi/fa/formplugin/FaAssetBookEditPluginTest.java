/*
 * Runs FaAssetBookEditPlugin in forms opened through Host, over records put in Store by given().
 * The tests cover a new book's default org and choices, and how depreciation system, start period
 * and period type drive one another. They also cover the main book's tie to the org's lease
 * initialization and the per-org lock between open pages. Finally they check that cards lock a
 * book's fields and that an import checks each row.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaAssetBookEditPluginTest {

    private static final long USER = 1001L;
    private DynamicObject group;
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject mainUse;
    private DynamicObject taxUse;
    private DynamicObject system;

    /** Group G over orgs A and B; the user may keep books in A only; A has a lease initialization. */
    @BeforeEach
    void given() {
        // Reset comes before any record is put, so each test starts from this fixture alone.
        Host.reset();
        group = Store.put("bos_org", "number", "G", "name", "G", "status", "C");
        orgA = Store.put("bos_org", "number", "1001", "name", "A", "parent", group, "status", "C");
        orgB = Store.put("bos_org", "number", "1002", "name", "B", "parent", group, "status", "C");
        Store.put("bos_user", "id", USER, "name", "Li");
        // The permission rows are for G and A only, not B, so A is the only leaf org the user may
        // keep books in, as the choices in the first test show.
        for (DynamicObject org : Arrays.asList(group, orgA)) {
            Store.put("perm_userperm", "user", USER, "org", org, "entitynum", "fa_assetbook", "permitem", "47156aff000000ac");
        }
        // The user logs in with B as the current org, which is not permitted, so the new book's
        // default org comes out as A, not the login org.
        Host.login(USER, "Li", orgB.getLong("id"));
        // The default use marks a book as the main book, and the other use does not; see the
        // ismainbook checks in the tests.
        mainUse = Store.put("fa_depreuse", "number", "01", "name", "main", "default", true);
        taxUse = Store.put("fa_depreuse", "number", "02", "name", "tax", "default", false);
        Store.put("bd_periodtype", "id", 9L, "number", "PT");
        Store.put("bd_period_type", "id", 9L, "number", "PT");
        // Two ordinary periods and one adjustment period, all of period type 9; the start-period
        // picker leaves the adjustment period out.
        Store.put("fa_period", "id", 202401L, "number", "2024-01", "periodtype", 9L, "isadjustperiod", false);
        Store.put("fa_period", "id", 202402L, "number", "2024-02", "periodtype", 9L, "isadjustperiod", false);
        Store.put("fa_period", "id", 202412L, "number", "2024-13", "periodtype", 9L, "isadjustperiod", true);
        // Setting this system on a book copies its period type 9 and exchange table 2 into the
        // book.
        system = Store.put("fa_depresystem", "number", "S", "basecurrency", 1L, "exchangetable", 2L, "periodtype", 9L,
            "createorg", group);
        // The lease initialization of A uses the system and has the first period as both start and
        // current period; a main book of A takes these values.
        Store.put("fa_lease_init", "org", orgA, "depresystem", system, "basecurrency", 1L, "exchangetable", 2L,
            "periodtype", 9L, "startperiod", 202401L, "curperiod", 202401L);
    }

    /**
     * Each call builds a new plugin instance and opens the form without a parent page.
     */
    private static FormView open(OperationStatus status, Object pkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fa_assetbook");
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        return Host.openForm(parameter, null, new FaAssetBookEditPlugin());
    }

    /**
     * The primary key of a reference field on the header, or null when the field is empty.
     */
    private static Object id(FormView view, String field) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field);
        return value == null ? null : value.getPkValue();
    }

    /**
     * Opens the field's picker at row 0 and returns the primary keys of the offered records, in
     * the order they are offered.
     */
    private static List<Object> choices(FormView view, String field) {
        return Host.choices(Host.openF7(view, field, 0)).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void newBookTakesAPermittedOrgAndBuildsItsPolicyNameAndNumber() {
        FormView view = open(OperationStatus.ADDNEW, null);
        assertEquals("B", view.getModel().getValue("status"));
        assertEquals(orgA.getPkValue(), id(view, "org"));
        assertEquals(Arrays.asList(orgA.getPkValue()), choices(view, "org"));

        Host.setValue(view, "depresystem", system.getPkValue());
        // Choosing the system fills in its period type and exchange table.
        assertEquals(9L, id(view, "periodtype"));
        assertEquals(2L, id(view, "exchangetable"));
        Host.setValue(view, "startperiod", 202402L);
        // The current period follows the chosen start period.
        assertEquals(202402L, id(view, "curperiod"));
        // Only the two ordinary periods of type 9 are offered; the adjustment period is left out.
        assertEquals(Arrays.asList(202401L, 202402L), choices(view, "startperiod"));
        Host.setValue(view, "periodtype", 10L);
        // A new period type clears the start period, which belonged to the old type.
        assertNull(id(view, "startperiod"));
        Host.setValue(view, "startperiod", 202402L);
        Host.setValue(view, "depresystem", null);
        // Clearing the system also clears the current period.
        assertNull(id(view, "curperiod"));

        Host.setValue(view, "depreuse", taxUse.getPkValue());
        // The name joins the org name and the use name, "A" + "tax"; the number joins the org
        // number and the use number, "1001" + "02" = "100102".
        assertEquals("Atax", view.getModel().getValue("name"));
        assertEquals("100102", view.getModel().getValue("number"));
        assertEquals(false, view.getModel().getValue("ismainbook"));
        assertTrue(view.isEnabled("periodtype"));
    }

    @Test
    void mainBookTakesTheLeaseInitializationAndLocksTheOrg() {
        FormView view = open(OperationStatus.ADDNEW, null);
        // Choosing the main use on A fills the system, start period and current period from A's
        // lease initialization.
        Host.setValue(view, "depreuse", mainUse.getPkValue());
        assertEquals(system.getPkValue(), id(view, "depresystem"));
        assertEquals(202401L, id(view, "startperiod"));
        assertEquals(202401L, id(view, "curperiod"));
        assertEquals(true, view.getModel().getValue("ismainbook"));
        // The system is locked for the main book; the start period stays open but offers only the
        // lease initialization's start period.
        assertFalse(view.isEnabled("depresystem"));
        assertTrue(view.isEnabled("startperiod"));
        assertEquals(Arrays.asList(202401L), choices(view, "startperiod"));

        FormView second = open(OperationStatus.ADDNEW, null);
        Host.setValue(second, "depreuse", mainUse.getPkValue());
        // A second page on the same org's main book finds the org held by the first page, shows
        // this message, locks the start period and builds no name.
        assertEquals("当前组织正在编辑租赁初始化，暂时不能编辑该组织的主账簿信息。", second.getMessages().get(0));
        assertFalse(second.isEnabled("startperiod"));
        assertFalse("Amain".equals(second.getModel().getValue("name")));

        // switching to the tax use releases the org, so the other page gets it
        Host.setValue(view, "depreuse", taxUse.getPkValue());
        // The second page goes to tax and back to main, so the main-book path runs again now that
        // the first page has let the org go.
        Host.setValue(second, "depreuse", taxUse.getPkValue());
        Host.setValue(second, "depreuse", mainUse.getPkValue());
        assertEquals("Amain", second.getModel().getValue("name"));

        // closing the page releases its org
        Host.close(second);
        FormView third = open(OperationStatus.ADDNEW, null);
        Host.setValue(third, "depreuse", mainUse.getPkValue());
        assertEquals("Amain", third.getModel().getValue("name"));
        // After the page holding the org is closed, a third page takes A's main book without any
        // message.
        assertTrue(third.getMessages().isEmpty());
    }

    @Test
    void bookWithCardsKeepsItsOrgAndPolicy() {
        DynamicObject book = Store.put("fa_assetbook", "org", orgA, "depreuse", taxUse, "depresystem", system);
        // A book of A with no cards yet can still change its org.
        assertTrue(open(OperationStatus.EDIT, book.getPkValue()).isEnabled("org"));
        Store.put("fa_card_real", "org", orgA, "sourceflag", "LEASECONTRACT");
        FormView view = open(OperationStatus.EDIT, book.getPkValue());
        // Once a card of org A exists, the book's org and period type are both locked.
        assertFalse(view.isEnabled("org"));
        assertFalse(view.isEnabled("periodtype"));
    }

    /**
     * An import row gives each reference field as a map holding only a number, the shape
     * FaBillImportOrgCheckUtil reads. Each map is wrapped in a HashMap because Map.of alone could
     * not be changed.
     */
    private static Map<String, Object> row(String org, String use, String period, String system) {
        Map<String, Object> row = new HashMap<>();
        row.put("org", new HashMap<>(Map.of("number", org)));
        row.put("depreuse", new HashMap<>(Map.of("number", use)));
        row.put("periodtype", new HashMap<>(Map.of("number", "PT")));
        row.put("startperiod", new HashMap<>(Map.of("number", period)));
        row.put("depresystem", new HashMap<>(Map.of("number", system)));
        return row;
    }

    @Test
    void importChecksEachRowAndFillsTheBook() {
        // Import looks periods up in bd_period by number, so the ordinary and adjustment periods
        // are put here as well.
        Store.put("bd_period", "id", 202401L, "number", "2024-01", "periodtype", 9L, "isadjustperiod", false);
        Store.put("bd_period", "id", 202412L, "number", "2024-13", "periodtype", 9L, "isadjustperiod", true);
        // T is created twice under G so that the import meets two policies with the same number; S
        // is added under A.
        Store.put("fa_depresystem", "number", "S", "createorg", orgA);
        Store.put("fa_depresystem", "number", "T", "createorg", group);
        Store.put("fa_depresystem", "number", "T", "createorg", group);
        // An enabled main book of A already exists, so the import row that asks for the main use
        // on A is refused.
        Store.put("fa_assetbook", "org", orgA, "depreuse", mainUse, "status", "C");
        FormView view = open(OperationStatus.ADDNEW, null);
        // Rows 0 to 7: only row 0 is valid, and each later row breaks one rule; row 1 uses the
        // adjustment period.
        List<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(row("1001", "02", "2024-01", "S"),
            row("1001", "02", "2024-13", "S"), row("1001", "09", "2024-01", "S"), row("1001", "01", "2024-01", "S"),
            row("1002", "02", "2024-01", "S"), row("1009", "02", "2024-01", "S"), row("1001", "02", "2024-01", "T"),
            row("1001", "02", "2024-01", "X")));
        // The result maps the index of each cancelled row to its message.
        Map<Integer, String> cancelled = Host.importData(view, rows);
        assertEquals("启用期间(2024-13)不能为调整期。", cancelled.get(1));
        assertEquals("不存在编码为09的折旧用途", cancelled.get(2));
        assertEquals("当前组织(1001)账簿已经启用,不允许修改", cancelled.get(3));
        // This is the message FaBillImportOrgCheckUtil gives, since B is not among the permitted
        // leaf orgs.
        assertEquals("没有组织1002的权限。", cancelled.get(4));
        assertEquals("不存在编码为1009的组织", cancelled.get(5));
        assertEquals("该组织下存在多个编码为T的资产政策", cancelled.get(6));
        assertEquals("该组织不存在编码为X的可用资产政策", cancelled.get(7));
        // Seven of the eight rows are cancelled, leaving only row 0.
        assertEquals(7, cancelled.size());

        // The book from row 0 is found by its built number, "1001" + "02".
        DynamicObject imported = Store.load("fa_assetbook", null).stream()
            .filter(b -> "100102".equals(b.getString("number"))).findFirst().get();
        assertEquals(orgA.getPkValue(), imported.getDynamicObject("org").getPkValue());
        // The imported book's current period is taken from its start period.
        assertEquals(202401L, imported.getDynamicObject("curperiod").getPkValue());
        assertEquals(false, imported.getBoolean("ismainbook"));
    }
}
