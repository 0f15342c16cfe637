/*
 * Only a failed result is recorded.
 */
package kd.fi.fa.business.enums.depre;

/**
 * 操作日志（fa_operation_log）记录的操作结果。
 */
public enum FaOperationStatusEnum {
    FAILED
}
