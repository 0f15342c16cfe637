package kd.fi.fa.business.enums.lease;

/**
 * 租赁准则首次执行的过渡方案；租赁合同的 transitionplan 保存其名称，未设置过渡方案时为空。
 */
public enum TransitionPlan {
    /** 追溯调整：按首次执行日前已采用新准则的方式计量 */
    RETROSPECTIVE,
    /** 简化处理：使用权资产按租赁负债计量 */
    SIMPLIFIED_EQUAL_LIABILITY,
    /** 简化处理：使用权资产按假设自租赁期开始日采用新准则计量 */
    SIMPLIFIED_FROM_COMMENCEMENT
}
