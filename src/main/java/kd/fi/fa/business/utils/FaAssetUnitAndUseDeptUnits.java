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

    /**
     * Whether the department may use the asset org's cards: an enabled department under the asset org,
     * or, where the asset org shares its departments, under the accounting org.
     */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, long deptId) {
        return queryEnableDeptByOrg(assetUnit.getLong("id")).contains(deptId)
            || checkDepartSharing(assetUnit) && queryEnableDeptByOrg(org.getLong("id")).contains(deptId);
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
