/*
 * Checks each import row's org against the orgs the current user may use, and cancels the rows
 * that fail with a message. The permitted leaf orgs are read once for the entity, the org
 * permission item and the view type. Each row's org is then looked up in bos_org by the number the
 * row carries.
 */
package kd.fi.fa.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;

/**
 * 引入单据时的组织权限校验。
 */
public class FaBillImportOrgCheckUtil {

    /** 引入行的组织（按编码）不在当前用户有权限的末级组织内时，取消该行。 */
    @SuppressWarnings("unchecked")
    public static void checkOrgPermission(String pageId, InitImportDataEventArgs e, String entityNum, String orgField,
            String viewType) {
        // Fetched once before the loop, so a batch of many rows makes one permission call and then
        // one org query per row.
        List<Long> permitted = FaPermissionUtils.getPermissionLeafOrgIdsV2(pageId, entityNum,
            FaPermissionUtils.ORG_PERM_ITEM, viewType);
        List<Map<String, Object>> rows = e.getSourceDataList();
        for (int index = 0; index < rows.size(); index++) {
            // The org field of an import row is a map of the org's properties, read here by its
            // "number" key; a row without the field gives a null number.
            Map<String, Object> org = (Map<String, Object>) rows.get(index).get(orgField);
            String number = org == null ? null : (String) org.get("number");
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter[] {new QFilter("number", "=", number)});
            // A number that matches no org leaves orgObj null, so such a row is not cancelled
            // here.
            if (orgObj != null && !permitted.contains(orgObj.getLong("id"))) {
                // The cancel message is tied to the row's index, and the number is written into
                // the "no permission for org" text.
                e.addCancelMessage(index, 0, 0, String.format(ResManager.loadKDString("没有组织%s的权限。",
                    "FaBillImportOrgCheckUtil_0", "fi-fa-business"), number));
            }
        }
    }
}
