/*
 * Force-releases concurrency locks by deleting their rows from t_fa_mutex, one delete per master
 * id.
 */
package kd.fi.fa.business.pclock;

import kd.bos.db.DB;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;
import kd.fi.fa.business.utils.FaConstants;

/**
 * 并发锁：被锁实体的数据（按 masterid）以某一用途登记在 t_fa_mutex 中（实体、用途为操作、masterid 为数据）。
 */
public class PcLockUtils {

    /** 强制解除被锁实体该用途下这些 masterid 的锁。 */
    public static void forceUnlock(PcForceUnLockParameter parameter) {
        for (Long masterId : parameter.getLockedMasterIds()) {
            // The delete matches entity, purpose (as fopkey) and data id but no group id, so the
            // lock is removed whatever group took it. An id without a row deletes nothing.
            DB.execute(FaConstants.faDBRoute, "DELETE FROM t_fa_mutex WHERE fentity = ? and fopkey = ? and fdataid = ?",
                new Object[] {parameter.getLockedEntityName(), parameter.getUsePurpose(), masterId});
        }
    }
}
