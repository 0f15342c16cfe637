// Stand-in of the host platform: the older entry of the code rule service, handing on to the one in
// kd.bos.servicehelper.coderule.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityNumber, dataObject, orgId);
    }
}
