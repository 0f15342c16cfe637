// Stand-in of the host platform: the org structure service over the bos_org records of the store.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {

    /** The company that the org (a department) belongs to, itself or the nearest above it: id, number, name; empty if none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        for (DynamicObject org = Store.get("bos_org", orgId); org != null; org = org.getDynamicObject("parent")) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
        }
        return company;
    }

    /** The orgs related to the org by business: for "fromorg", those it hands its business to (as getFromOrgs). */
    public static java.util.List<Long> getBizRelationOrgIds(kd.bos.org.model.OrgRelationParam param) {
        return getFromOrgs(param.getFromViewType(), param.getOrgId(), param.getToViewType(), param.isIncludeSelf());
    }

    /**
     * The orgs of the view type that the org of the from-view hands its business to: the orgs above it
     * (and itself with includeSelf).
     */
    public static java.util.List<Long> getFromOrgs(String fromViewType, long orgId, String toViewType, boolean includeSelf) {
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        DynamicObject self = Store.get("bos_org", orgId);
        for (DynamicObject org = self; org != null; org = org.getDynamicObject("parent")) {
            if (org != self || includeSelf) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }
}
