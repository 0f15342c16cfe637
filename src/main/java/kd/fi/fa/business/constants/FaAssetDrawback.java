package kd.fi.fa.business.constants;

/**
 * The asset drawback bill (fa_asset_drawback).
 */
public class FaAssetDrawback {

    /** Its business status, stored by name in "bizstatus". */
    public enum BizStatusEnum {
        TEMPORARY,
        SUBMITTED
    }
}
