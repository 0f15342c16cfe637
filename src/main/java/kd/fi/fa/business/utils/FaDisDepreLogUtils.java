/*
 * Finds the latest depreciation log of a book in a period by loading all matching logs and
 * comparing their creation times in memory.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提折旧日志（fa_disdepre_log）。
 */
public class FaDisDepreLogUtils {

    /** 账簿在期间最近的一条计提日志（按创建时间），没有时为 null。 */
    public static DynamicObject queryLastestDepreLog(Long bookId, Long periodId) {
        // No ordering is asked of the query. The newest log is picked by the loop below.
        DynamicObjectCollection logs = QueryServiceHelper.query("fa_disdepre_log",
            "id, allcount, depredcount, status, result_tag, result, creator, createtime",
            new QFilter[] {new QFilter("assetbook", "=", bookId), new QFilter("period", "=", periodId)});
        DynamicObject latest = null;
        for (DynamicObject log : logs) {
            // Because the test is not before rather than after, a log with the same createtime as
            // the current pick replaces it. Of tied logs, the one read last is returned.
            if (latest == null || !log.getDate("createtime").before(latest.getDate("createtime"))) {
                latest = log;
            }
        }
        return latest;
    }
}
