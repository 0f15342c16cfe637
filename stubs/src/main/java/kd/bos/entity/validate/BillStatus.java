// Stand-in of the host platform: the bill statuses a bill's billstatus/status field holds.
package kd.bos.entity.validate;

public enum BillStatus {
    /** 暂存 */
    A,
    /** 已提交 */
    B,
    /** 已审核 */
    C,
    /** 已作废 */
    D
}
