package kd.fi.fa.business;

/**
 * The source of a real asset card, stored by its name in "sourceflag".
 */
public enum SourceFlagEnum {
    /** 引入生成的卡片 */
    IMPORT,
    /** 租赁合同生成的卡片 */
    LEASECONTRACT,
    /** 初始化租赁合同生成的卡片 */
    INITLEASECONTRACT
}
