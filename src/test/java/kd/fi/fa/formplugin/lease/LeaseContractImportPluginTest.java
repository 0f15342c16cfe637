/*
 * Tests LeaseContractImportPlugin on the lease contract and initial contract forms. importInto
 * opens the given form with the plugin and feeds the rows to Host.importData, which returns
 * refused rows by zero-based index. setUp gives org A, but not org B, a lease initialisation with
 * base currency id 1. It also adds two discount-rate bands by lease months: 1 to 12 at 0.04 and 13
 * to 60 at 0.0475. Saved contracts are read back to check the terms and rates the import filled
 * in.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class LeaseContractImportPluginTest {

    /**
     * Both fields are kept so the initial-contract test can give org B its own initialisation and
     * set a switch day on A's.
     */
    private DynamicObject orgB;
    private DynamicObject initA;

    private static Map<String, Object> contract(String number, String org, String start, String end, Object rate) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("org", new HashMap<>(Map.of("number", org)));
        row.put("leasestartdate", Date.valueOf(start));
        row.put("leaseenddate", Date.valueOf(end));
        // A null rate leaves the cell out, so the import has to find a rate from the bands.
        if (rate != null) {
            row.put("discountrate", rate);
        }
        return row;
    }

    private static Map<Integer, String> importInto(String entity, List<Map<String, Object>> rows) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        return Host.importData(Host.openForm(parameter, null, new LeaseContractImportPlugin()), rows);
    }

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject orgA = Store.put("bos_org", "number", "A", "name", "A");
        orgB = Store.put("bos_org", "number", "B", "name", "B");
        Host.login(1001L, "Li", orgA.getLong("id"));
        Store.put("bd_currency", "id", 1L, "number", "CNY");
        initA = Store.put("fa_lease_init", "org", orgA, "basecurrency", 1L);
        Store.put("fa_discountrate", "minmonths", 1, "maxmonths", 12, "rate", new BigDecimal("0.04"));
        Store.put("fa_discountrate", "minmonths", 13, "maxmonths", 60, "rate", new BigDecimal("0.0475"));
    }

    @Test
    void importFillsTheLeaseTermsAndRefusesBadContracts() {
        Map<String, Object> withFree = contract("L0", "A", "2024-01-15", "2027-01-14", null);
        withFree.put("freestartdate", Date.valueOf("2024-01-01"));
        withFree.put("freeenddate", Date.valueOf("2024-02-20"));
        // The rows are L0 valid with a free period, L1 six months with its own rate, L2 of org B
        // with no initialisation, L3 ending before it starts, and L4 running past every band.
        List<Map<String, Object>> rows = new ArrayList<>(List.of(withFree,
            contract("L1", "A", "2024-01-01", "2024-06-30", new BigDecimal("0.05")),
            contract("L2", "B", "2024-01-01", "2026-12-31", null),
            contract("L3", "A", "2024-06-01", "2024-01-31", null),
            contract("L4", "A", "2024-01-01", "2029-12-31", null)));
        Map<Integer, String> cancelled = importInto("fa_lease_contract", rows);

        assertEquals("租赁初始化未设置，不允许新增合同。", cancelled.get(2));
        assertEquals("租赁结束日不能早于租赁开始日。", cancelled.get(3));
        // L4 runs from 2024-01-01 to 2029-12-31, which is 72 months. That is beyond the 60-month
        // band, so no rate is found and the zero rate is refused.
        assertEquals("非豁免合同的折现率必须大于0。", cancelled.get(4));
        assertEquals(3, cancelled.size());

        Map<String, DynamicObject> saved = new HashMap<>();
        Store.load("fa_lease_contract", null).forEach(c -> saved.put(c.getString("number"), c));
        DynamicObject l0 = saved.get("L0");
        // 2024-01-15 to 2027-01-14 is 36 months.
        assertEquals(36, l0.getInt("leasemonths"));
        // The free period from 2024-01-01 to 2024-02-20 runs into a second month and counts as 2.
        assertEquals(2, l0.getInt("freeleasemonths"));
        // The lease term starts at the earlier of the free-period start and the lease start.
        assertEquals(Date.valueOf("2024-01-01"), l0.getDate("leasetermstartdate"));
        assertEquals(Date.valueOf("2024-01-15"), l0.getDate("initconfirmdate"));
        assertEquals(36, l0.getInt("depremonths"));
        assertEquals(false, l0.getBoolean("isexempt"));
        // 36 months falls in the 13 to 60 band, giving 0.0475; compareTo is used so the scale of
        // the stored number does not matter.
        assertEquals(0, new BigDecimal("0.0475").compareTo(l0.getBigDecimal("discountrate")));
        // The value equals (1 + 0.0475)^(1/365) − 1, about 0.00012714883, rounded to ten places.
        assertEquals(new BigDecimal("0.0001271488"), l0.getBigDecimal("dailydiscountrate"));
        // The currency comes from the base currency of org A's initialisation, id 1.
        assertEquals(1L, l0.getDynamicObject("currency").getPkValue());
        DynamicObject l1 = saved.get("L1");
        assertEquals(6, l1.getInt("leasemonths"));
        // Six months is within 12, so L1 is exempt and keeps its given rate of 0.05.
        assertEquals(true, l1.getBoolean("isexempt"));
        assertEquals(0, new BigDecimal("0.05").compareTo(l1.getBigDecimal("discountrate")));
    }

    @Test
    void initialContractImportChecksTheSwitchDay() {
        // Only A's initialisation gets a switch day, so I1 of org B is refused under key 1.
        initA.set("systemswitchday", Date.valueOf("2024-01-01"));
        Store.put("fa_lease_init", "org", orgB, "basecurrency", 1L);
        assertEquals(Map.of(1, "系统切换日未维护，请先维护租赁初始化中数据。"), importInto("fa_lease_contract_init",
            List.of(contract("I0", "A", "2023-07-01", "2025-06-30", null), contract("I1", "B", "2024-01-01", "2025-12-31", null))));
        DynamicObject saved = Store.load("fa_lease_contract_init", null).get(0);
        assertEquals(Date.valueOf("2024-01-01"), saved.getDate("sysswitchdate"));
        // I0 starts on 2023-07-01, before the switch day, and both sysswitchdate and
        // initconfirmdate come out as the switch day.
        assertEquals(Date.valueOf("2024-01-01"), saved.getDate("initconfirmdate"));
    }
}
