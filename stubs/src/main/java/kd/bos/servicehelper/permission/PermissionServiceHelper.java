// Stand-in of the host platform: a user's function permissions. An administrator ("isadmin" on the
// bos_user record) holds them in all orgs; others in the orgs of their "perm_userperm" records
// (user, org, entitynum, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        DynamicObject user = Store.get("bos_user", userId);
        if (user != null && user.getBoolean("isadmin")) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : Store.load("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)})) {
            orgs.add(perm.getLong("org_id"));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
