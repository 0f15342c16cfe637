package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Users and the departments they work in.
 */
public class FaUserUtils {

    /** The department (admin org) of the user's first position, or null for no user or no position. */
    public static DynamicObject getAdminOrgByUser(DynamicObject user) {
        DynamicObject stored = user == null ? null : BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), "bos_user");
        if (stored == null) {
            return null;
        }
        DynamicObjectCollection positions = stored.getDynamicObjectCollection("entryentity");
        return positions.isEmpty() ? null : positions.get(0).getDynamicObject("dpt");
    }
}
