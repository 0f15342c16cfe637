/*
 * Implements the mutex as rows in t_fa_mutex, keyed by entity, group, operation and data id.
 * requireMutexBatch checks and inserts a row per id, and batchRelease deletes them. The upgrade
 * services pair the two in a finally block and treat an empty result as already held.
 */
package kd.fi.fa.business.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;

/**
 * 数据互斥锁（t_fa_mutex）：一个实体的一条数据在同一互斥组、同一操作下只能由一处持有，
 * 例如资产账簿与租赁初始化以 "leaseInit2AssetBook" 互斥编辑同一组织。
 */
public class FaMutexRequireUtil {

    /** 为各数据申请锁；已被持有的不再加锁。返回本次加锁成功的数据 id。 */
    public static synchronized Set<Long> requireMutexBatch(String entity, List<Long> dataIds, String groupId, String operationKey) {
        // Keeps input order and drops duplicates. A repeated id finds the row just inserted for
        // it, so it is not inserted twice.
        Set<Long> locked = new LinkedHashSet<>();
        for (Long dataId : dataIds) {
            boolean held;
            // try-with-resources closes the DataSet before the insert runs.
            try (DataSet ds = DB.queryDataSet(FaMutexRequireUtil.class.getName(), FaConstants.faDBRoute,
                "SELECT fdataid FROM t_fa_mutex WHERE fentity = ? and fgroupid = ? and fopkey = ? and fdataid = ?",
                new Object[] {entity, groupId, operationKey, dataId})) {
                // Any row means the lock is held, no matter who took it.
                held = ds.hasNext();
            }
            // synchronized serializes this check and insert only among callers in this JVM.
            if (!held) {
                DB.execute(FaConstants.faDBRoute, "INSERT INTO t_fa_mutex (fentity, fgroupid, fopkey, fdataid) VALUES (?, ?, ?, ?)",
                    new Object[] {entity, groupId, operationKey, dataId});
                locked.add(dataId);
            }
        }
        return locked;
    }

    /** 释放各数据的锁。 */
    public static synchronized void batchRelease(String entity, List<Long> dataIds, String groupId, String operationKey) {
        for (Long dataId : dataIds) {
            // Deleting an id that holds no lock removes nothing, so releasing twice does no harm.
            DB.execute(FaConstants.faDBRoute, "DELETE FROM t_fa_mutex WHERE fentity = ? and fgroupid = ? and fopkey = ? and fdataid = ?",
                new Object[] {entity, groupId, operationKey, dataId});
        }
    }
}
