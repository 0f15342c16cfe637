package kd.fi.fa.business.constants;

/**
 * 清理单的来源，按名称存于 clearsource。
 */
public enum FaClearSourceEnum {
    /** 新增（手工录入或引入） */
    ADDNEW
}
