/*
 * Gives every real card whose masterid is 0 its own id as masterid. The work runs under a
 * single-row lock in t_fa_mutex, taken before loading and released in finally, so two runs never
 * overlap.
 */
package kd.fi.fa.business.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;

/**
 * 实物原始卡片数据升级：还没有 masterid 的实物卡片是原始卡片，其 masterid 取自身 id。
 * 升级期间持有升级锁，同一时间只能有一处升级。
 */
public class RealCardOriginalDataUpgradeServiceImpl {

    private static final String ENTITY = "fa_card_real";
    private static final String LOCK_GROUP = "oriDataUpgrade";
    private static final List<Long> LOCK_DATA = Collections.singletonList(0L);

    public void executeUpgradeService() {
        // An empty result means another run holds the lock, so this one throws before loading
        // anything.
        if (FaMutexRequireUtil.requireMutexBatch(ENTITY, LOCK_DATA, LOCK_GROUP, "upgrade").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("实物原始卡片数据升级正在执行，请稍后再试。",
                "RealCardOriginalDataUpgradeServiceImpl_0", "fi-fa-business"));
        }
        try {
            DynamicObject[] cards = BusinessDataServiceHelper.load(ENTITY, "id,masterid",
                new QFilter[] {new QFilter("masterid", "=", 0L)});
            for (DynamicObject card : cards) {
                // The card's own id becomes its masterid, for example card 123 gets masterid 123.
                card.set("masterid", card.getPkValue());
            }
            SaveServiceHelper.save(cards);
        } finally {
            // Frees the lock even when loading or saving throws.
            unlockUpgradeLock();
        }
    }

    /** 释放升级锁。 */
    public void unlockUpgradeLock() {
        FaMutexRequireUtil.batchRelease(ENTITY, LOCK_DATA, LOCK_GROUP, "upgrade");
    }
}
