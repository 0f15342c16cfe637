/*
 * Drives LeaseChangeEditPlugin on the lease change bill through Host. The tests open the form,
 * choose contract L1 and its change items, and read the before and after contract panels the
 * plugin opens as child views. They also run save, submit, F7 lookups and import. given() creates
 * org A, three change items whose topic is fa_lease_contract, and the audited contract L1. Each
 * panel's view is found through the page id the plugin keeps in the page cache. Saving a change
 * keeps the edited after panel as a separate contract record with isbak true, leaving L1 as it
 * was.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class LeaseChangeEditPluginTest {

    /**
     * given() sets both fields again before every test.
     */
    private DynamicObject orgA;
    private DynamicObject contract;

    /** Org A's audited contract L1 (2024-01-01 .. 2026-12-31, rate 0.0475, one pay rule paid at point B). */
    @BeforeEach
    void given() {
        Host.reset();
        orgA = Store.put("bos_org", "number", "A", "name", "A");
        Host.login(1001L, "Li", orgA.getLong("id"));
        // These three items are the fields of L1 that a change may touch; the F7 test adds items
        // of other topics to show they are not offered.
        for (String item : List.of("leaseenddate", "discountrate", "payruleentryentity")) {
            Store.put("fa_change_item", "number", item, "topic", "fa_lease_contract");
        }
        contract = Store.put("fa_lease_contract", "number", "L1", "org", orgA, "assetunit", orgA, "status", "C",
            "bizstatus", "A", "isbak", false, "leasestartdate", Date.valueOf("2024-01-01"),
            "leaseenddate", Date.valueOf("2026-12-31"), "leasemonths", 36, "discountrate", new BigDecimal("0.0475"));
        DynamicObjectCollection rules = contract.getDynamicObjectCollection("payruleentryentity");
        // The pay rule is added before Store.save, so the saved contract carries one rule with
        // paypoint B.
        rules.addNew().set("paypoint", "B");
        Store.save(contract);
    }

    /**
     * A null pkId opens a new bill, while a saved bill's pk reopens it with its stored panels.
     */
    private static FormView open(Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fa_lease_change_bill");
        parameter.setPkId(pkId);
        return Host.openForm(parameter, null, new LeaseChangeEditPlugin());
    }

    /** A new bill on contract L1 with items discountrate and leaseenddate chosen. */
    private FormView chosen() {
        FormView view = open(null);
        Host.setValue(view, "leasecontract", contract.getPkValue());
        // changeitems takes a list of primary keys, found here by the items' numbers.
        Host.setValue(view, "changeitems", Store.load("fa_change_item", new QFilter[] {new QFilter("number", "in",
            List.of("discountrate", "leaseenddate"))}).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return view;
    }

    private static FormView panel(FormView view, String side) {
        // The plugin stores each panel's page id under cache_bef_contract_page_id or
        // cache_aft_contract_page_id; getViewNoPlugin turns that id into the panel's view.
        return (FormView) view.getViewNoPlugin(view.getPageCache().get("cache_" + side + "_contract_page_id"));
    }

    @Test
    void panelsShowTheContractLockedBeforeAndItsChosenItemsOpenAfter() {
        FormView view = chosen();
        FormView before = panel(view, "bef");
        FormView after = panel(view, "aft");
        assertEquals("L1", before.getModel().getValue("number"));
        // The before side is locked at the level of its content panel.
        assertFalse(before.isEnabled("conentpanel"));
        assertEquals("L1", after.getModel().getValue("number"));
        // generatepayplan opens on the after side along with the two chosen items, while
        // leasestartdate, which was not chosen, stays locked.
        assertTrue(after.isEnabled("discountrate") && after.isEnabled("leaseenddate") && after.isEnabled("generatepayplan"));
        assertFalse(after.isEnabled("leasestartdate"));
    }

    @Test
    void savingKeepsTheAfterPanelAsABackupCopy() {
        FormView view = chosen();
        // submit checks: the effective date after L1's end, the new end before it; nothing is kept
        Host.setValue(view, "effectivedate", Date.valueOf("2027-01-01"));
        Host.setValue(panel(view, "aft"), "leaseenddate", Date.valueOf("2026-06-30"));
        // Both messages appear joined in one text, so the second check still runs after the first
        // has failed.
        assertEquals("变更生效日需在原合同租赁期内。变更后租赁结束日不能早于变更生效日。", Host.operate(view, "submit").getMessage());
        // The refused submit leaves the bill in status A.
        assertEquals("A", view.getModel().getValue("billstatus"));
        assertTrue(Store.load("fa_lease_contract", new QFilter[] {new QFilter("isbak", "=", true)}).isEmpty());

        // 2026-06-01 lies inside L1's term (2024-01-01 to 2026-12-31), and the new end 2027-06-30
        // comes after it, so both checks pass.
        Host.setValue(view, "effectivedate", Date.valueOf("2026-06-01"));
        Host.setValue(panel(view, "aft"), "discountrate", new BigDecimal("0.05"));
        Host.setValue(panel(view, "aft"), "leaseenddate", Date.valueOf("2027-06-30"));
        assertTrue(Host.operate(view, "save").isSuccess());
        // Exactly one backup copy is expected here, so get(0) is that copy.
        DynamicObject copy = Store.load("fa_lease_contract", new QFilter[] {new QFilter("isbak", "=", true)}).get(0);
        assertEquals(new BigDecimal("0.05"), copy.getBigDecimal("discountrate"));
        assertEquals(Date.valueOf("2027-06-30"), copy.getDate("leaseenddate"));
        // The edits land only on the copy, and the stored L1 keeps its rate of 0.0475.
        assertEquals(new BigDecimal("0.0475"), Store.get("fa_lease_contract", contract.getPkValue()).getBigDecimal("discountrate"));
        // Reopening the saved bill shows the backup copy in the after panel, so the bill stays
        // linked to that copy.
        assertEquals(copy.getPkValue(), panel(open(view.getModel().getDataEntity().getPkValue()), "aft").getModel().getDataEntity().getPkValue());
        assertTrue(Host.operate(view, "submit").isSuccess());
        // A successful submit moves the stored bill from A to B.
        assertEquals("B", Store.get("fa_lease_change_bill", view.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    /**
     * The shown panel forms keep their opening order, so the last entries are the most recently
     * loaded panels.
     */
    private static List<FormShowParameter> panels(FormView view) {
        return view.getShownForms().stream().filter(p -> "fa_contract_change_layout".equals(p.getFormId()))
            .collect(Collectors.toList());
    }

    @Test
    void choosingTheContractAndItemsReloadsBothPanels() {
        // L2 is itself a backup copy (isbak true), so it must not be offered as a contract to
        // change.
        Store.put("fa_lease_contract", "number", "L2", "org", orgA, "assetunit", orgA, "status", "C", "bizstatus", "A",
            "isbak", true);
        // An item whose topic is not fa_lease_contract is left out of the changeitems F7.
        Store.put("fa_change_item", "number", "rent", "topic", "fa_other");
        FormView view = open(null);
        // Three choices means only the items whose topic is fa_lease_contract, without rent.
        assertEquals(3, Host.choices(Host.openF7(view, "changeitems", -1)).size());
        assertEquals(List.of(contract.getPkValue()), Host.choices(Host.openF7(view, "leasecontract", 0)).stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // A panel is shown even before a contract is chosen, opened in its container with the
        // login org as asset unit.
        FormShowParameter empty = panels(view).get(0);
        assertEquals(orgA.getString("id"), empty.getCustomParam("assetUnitToShow"));
        assertEquals(ShowType.InContainer, empty.getOpenStyle().getShowType());

        Host.setValue(view, "leasecontract", contract.getPkValue());
        List<FormShowParameter> shown = panels(view);
        FormShowParameter after = shown.get(shown.size() - 1);
        assertEquals(contract.getPkValue(), after.getPkId());
        assertEquals("aft", after.getCustomParam("type"));
        // The before panel targets befcontractpanelap and comes just before the after panel, so
        // each choice reloads both panels in that order.
        assertEquals("befcontractpanelap", shown.get(shown.size() - 2).getOpenStyle().getTargetKey());

        DynamicObject endItem = Store.load("fa_change_item", new QFilter[] {new QFilter("number", "=", "leaseenddate")}).get(0);
        view.getModel().setValue("changeitems", List.of(endItem.getPkValue()));
        shown = panels(view);
        // Choosing only leaseenddate also passes payruleentryentity in changeFields, which is a
        // JSON array of field keys.
        assertEquals("[\"leaseenddate\",\"payruleentryentity\"]", shown.get(shown.size() - 1).getCustomParam("changeFields"));
    }

    /**
     * Builds one import row. A changeitems_ key carries a changed value as text under the field's
     * key. payruleentryentity holds two rules with only payamount set, and notabillfield is a key
     * that matches no bill field.
     */
    private Map<String, Object> row(String number, String effective, String newEnd) {
        Map<String, Object> row = new HashMap<>();
        row.put("org", new HashMap<>(Map.of("number", "A")));
        row.put("leasecontract", new HashMap<>(Map.of("number", number)));
        row.put("effectivedate", Date.valueOf(effective));
        row.put("changeitems_leaseenddate", newEnd);
        row.put("changeitems_discountrate", "0.05");
        JSONArray rules = new JSONArray();
        rules.add(new HashMap<>(Map.of("payamount", "100")));
        rules.add(new HashMap<>(Map.of("payamount", "200")));
        row.put("payruleentryentity", rules);
        row.put("notabillfield", "x");
        return row;
    }

    @Test
    void importSavesTheChangedCopyOrRefusesTheRow() {
        // L3 is an ordinary contract but with bizstatus B rather than A.
        Store.put("fa_lease_contract", "number", "L3", "org", orgA, "status", "C", "bizstatus", "B", "isbak", false);
        FormView view = open(null);
        // The rows are L1 valid, L9 unknown, L3 not in normal status, and L1 again with an
        // effective date of 2028-01-01. That last date is outside the term and after the new end
        // of 2027-06-30.
        Map<Integer, String> cancelled = Host.importData(view, new ArrayList<>(List.of(
            row("L1", "2025-01-01", "2027-06-30"), row("L9", "2025-01-01", "2027-06-30"),
            row("L3", "2025-01-01", "2027-06-30"), row("L1", "2028-01-01", "2027-06-30"))));
        assertEquals("未找到与录入编码对应的租赁合同：L9", cancelled.get(1));
        assertEquals("合同业务状态不是“正常”，请先完成相关业务后再变更。", cancelled.get(2));
        // An import refusal wraps the same text the submit check gives, behind a prefix.
        assertEquals("租赁变更单导入失败：变更生效日需在原合同租赁期内。变更后租赁结束日不能早于变更生效日。", cancelled.get(3));
        assertEquals(3, cancelled.size());

        List<DynamicObject> copies = Store.load("fa_lease_contract", new QFilter[] {new QFilter("isbak", "=", true)});
        // Only the first row yields a copy, since the fourth L1 row was refused.
        assertEquals(1, copies.size());
        DynamicObject copy = copies.get(0);
        assertEquals(Date.valueOf("2027-06-30"), copy.getDate("leaseenddate"));
        // From 2024-01-01 to the new end of 2027-06-30 is 42 months.
        assertEquals(42, copy.getInt("leasemonths"));
        // The value equals (1 + 0.05)^(1/365) − 1 rounded to ten places, about 0.00013368062
        // before rounding.
        assertEquals(new BigDecimal("0.0001336806"), copy.getBigDecimal("dailydiscountrate"));
        DynamicObjectCollection rules = copy.getDynamicObjectCollection("payruleentryentity");
        // The copy holds two rules: the first keeps paypoint B as on L1's rule, and the second
        // gets A.
        assertEquals(List.of("B", "A"), rules.stream().map(r -> r.getString("paypoint")).collect(Collectors.toList()));
        DynamicObject bill = Store.load("fa_lease_change_bill", null).get(0);
        assertEquals(copy.getPkValue(), bill.getDynamicObject("changebakcontract").getPkValue());
        // Three items are recorded: the two changeitems_ cells plus payruleentryentity, taken from
        // the rules column.
        assertEquals(3, bill.getDynamicObjectCollection("changeitems").size());
        // The bill still points at the original L1, and the copy is held separately in
        // changebakcontract.
        assertEquals(contract.getPkValue(), bill.getDynamicObject("leasecontract").getPkValue());
    }

    @Test
    void importReadsTheWordTrueAsAYesCell() {
        Store.put("fa_change_item", "number", "isexempt", "topic", "fa_lease_contract");
        Map<String, Object> row = new HashMap<>();
        row.put("org", new HashMap<>(Map.of("number", "A")));
        row.put("leasecontract", new HashMap<>(Map.of("number", "L1")));
        row.put("effectivedate", Date.valueOf("2025-01-01"));
        // The text "True" in a yes/no cell is read as true; the empty refusal map shows the row
        // was accepted.
        row.put("changeitems_isexempt", "True");
        assertEquals(Map.of(), Host.importData(open(null), new ArrayList<>(List.of(row))));
        assertTrue(Store.load("fa_lease_contract", new QFilter[] {new QFilter("isbak", "=", true)}).get(0).getBoolean("isexempt"));
    }
}
