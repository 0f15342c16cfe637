package kd.fi.fa.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心的可用范围。
 */
public class FaF7CostCenterUtils {

    /** 成本中心是否属于该核算组织且已启用。 */
    public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {
        return QueryServiceHelper.exists("bos_costcenter", new QFilter[] {new QFilter("id", "=", costCenterId),
            new QFilter("accountorg", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
    }
}
