/*
 * Opens the contract form with LeaseContractChangeLayoutEditPlugin the way the change bill's panel
 * does. It passes five custom parameters: the side (bef or aft), the change bill status, the
 * changed field keys, and the asset unit and org to show. A second, anonymous plugin follows it,
 * and its afterCreateNewData only sets templateFilled, so the test can tell whether that hook was
 * reached. The test then checks the title, the org fields and which controls are enabled for each
 * side and status.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class LeaseContractChangeLayoutEditPluginTest {

    /**
     * JUnit makes a new instance for each test method by default, so this starts false.
     */
    private boolean templateFilled;

    private FormView open(String type, String status, Object unit, Object org) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fa_lease_contract");
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("changeBillStatus", status);
        parameter.setCustomParam("changeFields", "[\"leaseenddate\",\"payruleentryentity\"]");
        // Ids are passed as text, and the plugin is expected to turn them back into assetunit and
        // org references.
        parameter.setCustomParam("assetUnitToShow", unit.toString());
        parameter.setCustomParam("orgToShow", org.toString());
        AbstractFormPlugin template = new AbstractFormPlugin() {
            @Override
            public void afterCreateNewData(EventObject e) {
                templateFilled = true;
            }
        };
        return Host.openForm(parameter, null, new LeaseContractChangeLayoutEditPlugin(), template);
    }

    @Test
    void afterSideUnlocksOnlyTheChangeItemsOfADraftChange() {
        Host.reset();
        DynamicObject org = Store.put("bos_org", "name", "A");
        DynamicObject unit = Store.put("bos_org", "name", "U", "parent", org);
        Host.login(1001L, "Li", 0L);

        FormView after = open("aft", "A", unit.getPkValue(), org.getPkValue());
        // Still false after opening means the second plugin's afterCreateNewData was not reached
        // for this form.
        assertFalse(templateFilled);
        assertEquals(unit.getPkValue(), ((DynamicObject) after.getModel().getValue("assetunit")).getPkValue());
        assertEquals(org.getPkValue(), ((DynamicObject) after.getModel().getValue("org")).getPkValue());
        assertEquals("变更后", after.<Label>getControl("titlelab").getText());
        assertTrue(after.isEnabled("leaseenddate"));
        // generatepayplan opens along with payruleentryentity, which is listed in changeFields.
        assertTrue(after.isEnabled("generatepayplan"));
        assertFalse(after.isEnabled("leasestartdate"));
        // discountrate is not in changeFields, so it stays locked even on a draft.
        assertFalse(after.isEnabled("discountrate"));

        FormView submitted = open("aft", "B", unit.getPkValue(), org.getPkValue());
        // With the change bill in status B, even listed fields are locked, and so is the
        // advconbaritemap bar.
        assertFalse(submitted.isEnabled("leaseenddate"));
        assertFalse(submitted.isEnabled("advconbaritemap"));

        FormView before = open("bef", "A", unit.getPkValue(), org.getPkValue());
        assertEquals("变更前", before.<Label>getControl("titlelab").getText());
        assertFalse(before.isEnabled("conentpanel"));
        // The before side locks its content panel as a whole, while the field itself still reports
        // enabled.
        assertTrue(before.isEnabled("leaseenddate"));
    }
}
