// Stand-in of the host platform: the start. It does the host's part for one short example: puts an
// org and its lease contracts into the store, opens the parameters form with the real
// FaParamEditPlugin under the org's parameter page, changes the system switch day and prints what
// the form then shows.
package kd.bos.standin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.formplugin.FaParamEditPlugin;

public final class Start {

    public static void main(String[] args) {
        Host.reset();
        DynamicObject org = Store.put("bos_org", "number", "ORG-01", "name", "Example org");
        Date switchDay = day(2021, 1, 1);
        Store.put("fa_lease_contract", "number", "LC-001", "org", org, "status", "C", "sourcetype", "B",
            "transitionplan", "RETROSPECTIVE", "sysswitchdate", switchDay);

        FormView page = Host.openForm("fa_param_org", null);
        Host.setValue(page, "orgfield", org);
        FormView params = Host.openForm("fa_param", page, new FaParamEditPlugin());
        System.out.println("Parameters of " + org.getString("number") + ":");
        for (String key : new String[] {"is_deduct_vat_discount", "firstexecday", "dailydiscountrateformula"}) {
            System.out.println("  " + key + (params.isEnabled(key) ? " editable" : " locked"));
        }
        Host.setValue(params, "systemswitchday", day(2022, 6, 30));
        System.out.println("Entered system switch day 2022-06-30; the form shows "
            + ((Date) params.getModel().getValue("systemswitchday")).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
            + ", systemswitchday " + (params.isEnabled("systemswitchday") ? "editable" : "locked"));
        params.getNotifications().forEach(n -> System.out.println("Notification: " + n));
    }

    private static Date day(int year, int month, int dayOfMonth) {
        return Date.from(LocalDate.of(year, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
