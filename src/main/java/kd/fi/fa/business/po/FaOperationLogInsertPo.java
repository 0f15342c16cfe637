package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * 一条操作日志的内容：组织、折旧用途、账簿、期间的名称，处理数量，发起的表单，参数和操作类型。
 */
public class FaOperationLogInsertPo {

    private final String orgName;
    private final String depreUseName;
    private final String bookName;
    private final String periodName;
    private final int count;
    private final String formId;
    private final String params;
    private final FaOperationOpTypeEnum opType;

    public FaOperationLogInsertPo(String orgName, String depreUseName, String bookName, String periodName, int count,
            String formId, String params, FaOperationOpTypeEnum opType) {
        this.orgName = orgName;
        this.depreUseName = depreUseName;
        this.bookName = bookName;
        this.periodName = periodName;
        this.count = count;
        this.formId = formId;
        this.params = params;
        this.opType = opType;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepreUseName() {
        return depreUseName;
    }

    public String getBookName() {
        return bookName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public int getCount() {
        return count;
    }

    public String getFormId() {
        return formId;
    }

    public String getParams() {
        return params;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
