/*
 * Reads from fa_changemodeconf the change mode an org marks as default for a given bill entity.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变动方式配置（fa_changemodeconf）：组织的各业务单据默认使用的变动方式。
 */
public class FaChangeModeConfUtil {

    /** 组织在该单据上配置的默认变动方式 id，没有配置时为 null。 */
    public static Long getChangeModeDefaultValue(Long orgId, String billEntity) {
        // All three conditions must match: the org, the bill entity and the isdefault flag set to
        // true.
        DynamicObject conf = QueryServiceHelper.queryOne("fa_changemodeconf", "changemode", new QFilter[] {
            new QFilter("org", "=", orgId), new QFilter("bizobject", "=", billEntity), new QFilter("isdefault", "=", Boolean.TRUE)});
        // Null tells the caller there is no default, distinct from any id.
        return conf == null ? null : conf.getLong("changemode");
    }
}
