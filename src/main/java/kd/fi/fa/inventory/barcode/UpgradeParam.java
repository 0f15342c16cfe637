package kd.fi.fa.inventory.barcode;

import java.util.List;

/**
 * The form values that drove a barcode upgrade run, kept as JSON on its log.
 */
public class UpgradeParam {

    private final long orgId;
    private final List<Long> realCardIds;
    private final String type;
    private final boolean fastMode;

    public UpgradeParam(long orgId, List<Long> realCardIds, String type, boolean fastMode) {
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.type = type;
        this.fastMode = fastMode;
    }

    public long getOrgId() {
        return orgId;
    }

    public List<Long> getRealCardIds() {
        return realCardIds;
    }

    public String getType() {
        return type;
    }

    public boolean isFastMode() {
        return fastMode;
    }
}
