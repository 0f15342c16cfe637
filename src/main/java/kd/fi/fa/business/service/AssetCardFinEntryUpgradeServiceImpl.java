/*
 * Fills each asset card's finance entry with the finance cards that FaUtils.queryFinCards returns
 * for the card's id, adding only those not already present. executeUpgradeService takes one
 * upgrade lock through FaMutexRequireUtil and runs a single load, fill and save pass. It then
 * releases the lock in a finally block, so a failed pass does not leave the lock behind.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.business.utils.FaUtils;

/**
 * 资产卡片财务分录升级：资产卡片（与实物卡片同一 id）的财务分录补齐为其生效的财务卡片（结束期间为最大期间），每张一行。
 * 参数为逗号分隔的核算组织 id，为空时升级全部组织。升级期间持有升级锁，同一时间只能有一处升级。
 */
public class AssetCardFinEntryUpgradeServiceImpl {

    private static final String ENTITY = "fa_asset_card";
    private static final String LOCK_GROUP = "finEntryUpgrade";
    /**
     * A single fixed data id of 0 makes the lock cover the whole upgrade rather than any card.
     */
    private static final List<Long> LOCK_DATA = Collections.singletonList(0L);

    private final String param;

    public AssetCardFinEntryUpgradeServiceImpl(String param) {
        this.param = param;
    }

    public void executeUpgradeService() {
        // requireMutexBatch returns only the ids it locked now. An empty set means the row already
        // exists, so another run holds the lock and this one stops before touching data.
        if (FaMutexRequireUtil.requireMutexBatch(ENTITY, LOCK_DATA, LOCK_GROUP, "upgrade").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("资产卡片财务分录升级正在执行，请稍后再试。",
                "AssetCardFinEntryUpgradeServiceImpl_0", "fi-fa-business"));
        }
        try {
            upgrade();
        } finally {
            // Runs on success and on failure alike, including a bad org id in param.
            unlockUpgradeLock();
        }
    }

    /** 释放升级锁。 */
    public void unlockUpgradeLock() {
        FaMutexRequireUtil.batchRelease(ENTITY, LOCK_DATA, LOCK_GROUP, "upgrade");
    }

    private void upgrade() {
        List<QFilter> filters = new ArrayList<>();
        // A blank param means no org filter, so all cards load. param must not be null, since trim
        // is called on it.
        if (!param.trim().isEmpty()) {
            List<Long> orgIds = new ArrayList<>();
            for (String orgId : param.split(",")) {
                // Each comma-separated part is trimmed and parsed, so "1, 2" gives [1, 2]. A
                // non-numeric part throws NumberFormatException before anything loads.
                orgIds.add(Long.parseLong(orgId.trim()));
            }
            filters.add(new QFilter("org", "in", orgIds));
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load(ENTITY, "id,finentry", filters.toArray(new QFilter[0]));
        for (DynamicObject card : cards) {
            DynamicObjectCollection entry = card.getDynamicObjectCollection("finentry");
            Set<Object> finCardIds = new HashSet<>();
            // Collects the finance card ids already in the entry so that existing rows are kept
            // and not added again.
            entry.forEach(row -> finCardIds.add(row.getLong("fincard_id")));
            for (DynamicObject finCard : FaUtils.queryFinCards(Collections.singleton(card.getPkValue()))) {
                // Set.add returns false for an id already seen, so each finance card appears at
                // most once, even if the query returns it twice.
                if (finCardIds.add(finCard.getPkValue())) {
                    entry.addNew().set("fincard", finCard);
                }
            }
        }
        // All cards are saved in one call after the loop, so nothing is written until every card
        // is filled.
        SaveServiceHelper.save(cards);
    }
}
