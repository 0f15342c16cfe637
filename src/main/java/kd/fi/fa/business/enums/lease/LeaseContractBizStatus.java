package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同的业务状态，按名称存于 bizstatus。
 */
public enum LeaseContractBizStatus {
    /** 正常：没有进行中的业务，可以变更 */
    A
}
