package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaUserUtils;

/**
 * The user's department, for the header of a bill.
 */
public class FaAddHeadPicture {

    /** "dpt": the id of the user's department, 0 when there is none; "dptname": its name. */
    public static Map<String, Object> getDptNameByUserId(Long userId) {
        DynamicObject dpt = FaUserUtils.getAdminOrgByUser(BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user"));
        Map<String, Object> result = new HashMap<>();
        result.put("dpt", dpt == null ? 0L : dpt.getLong("id"));
        result.put("dptname", dpt == null ? "" : dpt.getString("name"));
        return result;
    }
}
