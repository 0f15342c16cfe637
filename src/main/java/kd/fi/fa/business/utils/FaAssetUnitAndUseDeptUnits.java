package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Which departments an asset org's cards may be used by.
 */
public class FaAssetUnitAndUseDeptUnits {

    /** Whether the org shares its departments with other orgs (its "departsharing" flag). */
    public static boolean checkDepartSharing(DynamicObject org) {
        return org != null && org.getBoolean("departsharing");
    }

    /** The ids of the enabled departments directly under the org. */
    public static List<Long> queryEnableDeptByOrg(Long orgId) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("parent", "=", orgId).and(new QFilter("enable", "=", Boolean.TRUE));
        for (DynamicObject dept : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[] {filter})) {
            ids.add(dept.getLong("id"));
        }
        return ids;
    }
}
