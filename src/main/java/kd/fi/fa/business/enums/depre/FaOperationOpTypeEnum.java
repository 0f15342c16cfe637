package kd.fi.fa.business.enums.depre;

/**
 * 操作日志（fa_operation_log）记录的操作类型。
 */
public enum FaOperationOpTypeEnum {
    /** 重新分摊折旧 */
    RESPLIT
}
