/*
 * Checks how RealCardImportPlugin handles rows imported into the real-card forms. importInto opens
 * a new form with the plugin and passes the rows to Host.importData. That call returns the refused
 * rows as a map from zero-based row index to message. setUp builds an org tree: group G over
 * companies A and B, unit U under A, dept D under U and dept E under B. It also adds two asset
 * categories, a unit of measure and two cost centres, then logs in to org A. Each test reads the
 * saved cards back from Store to see which rows went through and which defaults were filled.
 */
package kd.fi.fa.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class RealCardImportPluginTest {

    /**
     * Builds a reference cell as a map holding only a number. Map.of is wrapped in a HashMap so a
     * test can still edit the cell.
     */
    private static Map<String, Object> ref(String number) {
        return new HashMap<>(Map.of("number", number));
    }

    /** A card of org A held by asset unit U, used by dept D, of category C1, counted in pieces. */
    private static Map<String, Object> row(String number) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("org", ref("A"));
        row.put("assetunit", ref("U"));
        row.put("assetname", "Desk");
        row.put("realaccountdate", Date.valueOf("2024-01-05"));
        row.put("assetamount", new BigDecimal("1"));
        row.put("unit", ref("pcs"));
        row.put("headusedept", ref("D"));
        row.put("assetcat", ref("C1"));
        // R7 sets this to false and adds facility rows; that card is then saved with bizstatus ADD
        // and isfacility true instead of READY.
        row.put("justrealcard", true);
        return row;
    }

    private static Map<Integer, String> importInto(String entity, List<Map<String, Object>> rows) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        // The form opens in ADDNEW status, so each imported row becomes a new card.
        parameter.setStatus(OperationStatus.ADDNEW);
        return Host.importData(Host.openForm(parameter, null, new RealCardImportPlugin()), rows);
    }

    @BeforeEach
    void setUp() {
        Host.reset();
        // G has no parent, so it is the root. C1, created by G, is accepted for org A, while R5 is
        // refused for C2, created by company B.
        DynamicObject group = Store.put("bos_org", "number", "G", "name", "G");
        DynamicObject orgA = Store.put("bos_org", "number", "A", "name", "A", "parent", group, "iscompany", true);
        DynamicObject orgB = Store.put("bos_org", "number", "B", "name", "B", "parent", group, "iscompany", true);
        DynamicObject unit = Store.put("bos_org", "number", "U", "name", "U", "parent", orgA);
        Store.put("bos_org", "number", "D", "name", "D", "parent", unit, "enable", true);
        Store.put("bos_org", "number", "E", "name", "E", "parent", orgB, "enable", true);
        Store.put("fa_assetcategory", "number", "C1", "createorg", group);
        Store.put("fa_assetcategory", "number", "C2", "createorg", orgB);
        Store.put("bd_measureunits", "number", "pcs");
        // A cost centre belongs to the company in its accountorg, so CC1 fits org A and CC2 does
        // not.
        Store.put("bos_costcenter", "number", "CC1", "accountorg", orgA, "enable", true);
        Store.put("bos_costcenter", "number", "CC2", "accountorg", orgB, "enable", true);
        Host.login(1001L, "Li", orgA.getLong("id"));
    }

    @Test
    void importChecksEachCardAndFillsItsDefaults() {
        // R0 stays valid, and R7 is valid with facility rows. R1 to R6 each break one rule in
        // order: R1 has no asset unit, R2 a zero amount, R3 a use dept under company B, R4 org B
        // against unit U of A, R5 category C2 made by B, and R6 cost centre CC2 of company B.
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("R0"));
        rows.add(row("R1"));
        rows.get(1).remove("assetunit");
        rows.add(row("R2"));
        rows.get(2).put("assetamount", BigDecimal.ZERO);
        rows.add(row("R3"));
        rows.get(3).put("headusedept", ref("E"));
        rows.add(row("R4"));
        rows.get(4).put("org", ref("B"));
        rows.add(row("R5"));
        rows.get(5).put("assetcat", ref("C2"));
        rows.add(row("R6"));
        rows.get(6).put("costcentrer", ref("CC2"));
        rows.add(row("R7"));
        rows.get(7).put("costcentrer", ref("CC1"));
        rows.get(7).put("justrealcard", false);
        rows.get(7).put("facility_entry", Arrays.asList(Map.of("facilityname", "lamp")));

        // The keys are positions in rows, so R1 is refused under key 1.
        Map<Integer, String> cancelled = importInto("fa_card_real", rows);

        assertEquals("资产组织不能为空", cancelled.get(1));
        assertEquals("资产数量不能小于等于0", cancelled.get(2));
        assertEquals("资产：R3使用部门不在当前资产组织的可用范围之内", cancelled.get(3));
        assertEquals("资产编码：R4的核算组织不在当前资产组织的可用组织范围内", cancelled.get(4));
        assertEquals("当前组织没有该资产类别", cancelled.get(5));
        assertEquals("资产编码：R6成本中心不在当前核算组织的可用范围之内。", cancelled.get(6));
        // Six refusals with keys 1 to 6 leave R0 and R7 as the only rows that went through.
        assertEquals(6, cancelled.size());

        Map<String, DynamicObject> saved = new HashMap<>();
        Store.load("fa_card_real", null).forEach(card -> saved.put(card.getString("number"), card));
        // The TreeSet sorts the numbers, so the check does not depend on the order Store.load
        // returns.
        assertEquals(Arrays.asList("R0", "R7"), new ArrayList<>(new java.util.TreeSet<>(saved.keySet())));
        DynamicObject ready = saved.get("R0");
        assertEquals("A", ready.getString("billstatus"));
        assertEquals("IMPORT", ready.getString("sourceflag"));
        assertEquals("READY", ready.getString("bizstatus"));
        assertEquals(true, ready.getBoolean("isimport"));
        // A newly imported card is its own master, so masterid equals its id.
        assertEquals(ready.getLong("id"), ready.getLong("masterid"));
        assertEquals(false, ready.getBoolean("isfacility"));
        assertEquals("ADD", saved.get("R7").getString("bizstatus"));
        assertEquals(true, saved.get("R7").getBoolean("isfacility"));
    }

    @Test
    void initialCardImportNeedsTheUseDepartment() {
        Map<String, Object> noDept = row("I1");
        noDept.remove("headusedept");
        // Only the second row is refused, because the initial-card form rejects a card with no use
        // department.
        assertEquals(Map.of(1, "使用部门不能为空"), importInto("fa_initcard_real", List.of(row("I0"), noDept)));
        assertEquals(List.of("I0"), Store.load("fa_initcard_real", null).stream().map(c -> c.getString("number")).toList());
    }
}
