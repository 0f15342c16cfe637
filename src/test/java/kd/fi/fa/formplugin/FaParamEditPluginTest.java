/*
 * Checks FaParamEditPlugin on fa_param opened over an fa_param_org page whose orgfield is the test
 * org, with fa_lease_contract records seeded per test. It covers which fields the plugin locks on
 * open, depending on contract status and transition plan, and whether a changed systemswitchday is
 * put back to an initial contract's switch date.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class FaParamEditPluginTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Store.put("bos_org", "number", "ORG-T");
    }

    /**
     * The parameter form opens with the org page as parent; that page's orgfield holds the test
     * org.
     */
    private FormView openParams() {
        FormView page = Host.openForm("fa_param_org", null);
        Host.setValue(page, "orgfield", org);
        return Host.openForm("fa_param", page, new FaParamEditPlugin());
    }

    private static Date day(int year, int month, int dayOfMonth) {
        return Date.from(LocalDate.of(year, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void openLocksTheFieldsThatTheContractsFix() {
        // A status B contract with a transition plan in this org locks all three fields.
        Store.put("fa_lease_contract", "org", org, "status", "B", "transitionplan", "SIMPLIFIED_EQUAL_LIABILITY");
        FormView params = openParams();
        assertFalse(params.isEnabled("is_deduct_vat_discount"));
        assertFalse(params.isEnabled("firstexecday"));
        assertFalse(params.isEnabled("dailydiscountrateformula"));
    }

    @Test
    void openWithOnlyASavedContractWithoutPlanLocksTheFormulaAlone() {
        // The other org's status C contract with a plan leaves the first two fields open, while
        // this org's status A contract still locks the formula.
        Store.put("fa_lease_contract", "org", org, "status", "A");
        Store.put("fa_lease_contract", "org", Store.put("bos_org", "number", "OTHER"), "status", "C",
            "transitionplan", "RETROSPECTIVE");
        FormView params = openParams();
        assertTrue(params.isEnabled("is_deduct_vat_discount"));
        assertTrue(params.isEnabled("firstexecday"));
        assertFalse(params.isEnabled("dailydiscountrateformula"));
    }

    @Test
    void changedSwitchDayGoesBackToTheInitialContractsDate() {
        // With a status C, sourcetype B contract, its sysswitchdate wins over the entered day, the
        // field locks and a notice is shown.
        Store.put("fa_lease_contract", "org", org, "status", "C", "sourcetype", "B", "sysswitchdate", day(2021, 1, 1));
        FormView params = openParams();
        Host.setValue(params, "systemswitchday", day(2022, 6, 30));
        assertEquals(day(2021, 1, 1), params.getModel().getValue("systemswitchday"));
        assertFalse(params.isEnabled("systemswitchday"));
        assertEquals(List.of("当前组织已存在初始化租赁合同，系统切换日不能修改"), params.getNotifications());

        FormView cleared = openParams();
        // Clearing the field after setting it also restores the contract's date.
        Host.setValue(cleared, "systemswitchday", day(2021, 1, 1));
        Host.setValue(cleared, "systemswitchday", null);
        assertEquals(day(2021, 1, 1), cleared.getModel().getValue("systemswitchday"));
    }

    @Test
    void changedSwitchDayStaysWithoutAnInitialContract() {
        // Same contract with sourcetype A: the entered day stays, the field stays open and nothing
        // is notified.
        Store.put("fa_lease_contract", "org", org, "status", "C", "sourcetype", "A", "sysswitchdate", day(2021, 1, 1));
        FormView params = openParams();
        Host.setValue(params, "systemswitchday", day(2022, 6, 30));
        assertEquals(day(2022, 6, 30), params.getModel().getValue("systemswitchday"));
        assertTrue(params.isEnabled("systemswitchday"));
        assertTrue(params.getNotifications().isEmpty());
    }
}
