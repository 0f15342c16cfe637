package kd.fi.fa.business;

/**
 * The source of a real asset card, stored by its name in "sourceflag".
 */
public enum SourceFlagEnum {
    /** 引入生成的卡片 */
    IMPORT
}
