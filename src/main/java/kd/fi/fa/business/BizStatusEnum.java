package kd.fi.fa.business;

/**
 * The business status of a real asset card, stored by its name in "bizstatus".
 */
public enum BizStatusEnum {
    READY,
    DELETE,
    /** 新增中：卡片尚未完成入账 */
    ADD
}
