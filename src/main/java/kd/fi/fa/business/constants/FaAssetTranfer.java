package kd.fi.fa.business.constants;

/**
 * The asset transfer bill (fa_asset_transfer).
 */
public class FaAssetTranfer {

    /** Its business status, stored by name in "bizstatus". */
    public enum BizStatusEnum {
        TEMPORARY,
        SUBMITTED
    }
}
