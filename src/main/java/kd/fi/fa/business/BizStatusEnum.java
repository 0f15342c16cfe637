package kd.fi.fa.business;

/**
 * The business status of a real asset card, stored by its name in "bizstatus".
 */
public enum BizStatusEnum {
    READY,
    DELETE
}
