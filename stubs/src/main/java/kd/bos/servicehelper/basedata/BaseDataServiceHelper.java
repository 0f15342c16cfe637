// Stand-in of the host platform: which base data an org may use: the records created by the org
// itself or by an org above it.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org = Store.get("bos_org", orgId); org != null; org = org.getDynamicObject("parent")) {
            orgs.add(org.getLong("id"));
        }
        return new QFilter("createorg", "in", orgs);
    }
}
