/*
 * Carries the input of PcLockUtils.forceUnlock: which entity, which purpose (matched against
 * fopkey) and which master ids to unlock. Only plain getters and setters, with no checks.
 */
package kd.fi.fa.business.pclock.po;

import java.util.Set;

/**
 * 强制解除并发锁的参数：被锁实体、锁的用途和被锁数据的 masterid。
 */
public class PcForceUnLockParameter {

    private String lockedEntityName;
    private String usePurpose;
    /**
     * forceUnlock iterates this set, so it fails on null and unlocks nothing when the set is
     * empty.
     */
    private Set<Long> lockedMasterIds;

    public String getLockedEntityName() {
        return lockedEntityName;
    }

    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }

    public String getUsePurpose() {
        return usePurpose;
    }

    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }

    public Set<Long> getLockedMasterIds() {
        return lockedMasterIds;
    }

    public void setLockedMasterIds(Set<Long> lockedMasterIds) {
        this.lockedMasterIds = lockedMasterIds;
    }
}
