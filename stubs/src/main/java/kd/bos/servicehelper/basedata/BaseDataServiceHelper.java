// Stand-in of the host platform: which base data an org may use: the records created by the org
// itself or by an org above it.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "in", OrgUnitServiceHelper.getFromOrgs("10", orgId, "10", true));
    }
}
