/*
 * Holds the immutable content of one operation log entry, which
 * FaOperationLogUtils.insertOperationLog copies into fa_operation_log. The display names are
 * either passed in or looked up from ids, one query per entity.
 */
package kd.fi.fa.business.po;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * 一条操作日志的内容：组织、折旧用途、账簿、期间的名称，处理数量，发起的表单，参数和操作类型。
 */
public class FaOperationLogInsertPo {

    private final String orgName;
    private final String depreUseName;
    private final String bookName;
    private final String periodName;
    /**
     * Copied as is into the log's count field, for example the number of cards the operation
     * handled.
     */
    private final int count;
    private final String formId;
    private final String params;
    /**
     * Stored in the log by its enum name, so it must not be null when the log is written.
     */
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

    /** The log of the org, depreciation use, book and period given by their ids; the names are read from them. */
    public FaOperationLogInsertPo(long orgId, long depreUseId, long bookId, long periodId, int count, String formId,
            String params, FaOperationOpTypeEnum opType) {
        // Resolves the four names before delegating. That costs four queries, one each on bos_org,
        // fa_depreuse, fa_assetbook and fa_period.
        this(name("bos_org", orgId), name("fa_depreuse", depreUseId), name("fa_assetbook", bookId), name("fa_period", periodId),
            count, formId, params, opType);
    }

    /**
     * Reads only the name field of the record with that id.
     */
    private static String name(String entity, long id) {
        DynamicObject found = QueryServiceHelper.queryOne(entity, "name", new QFilter[] {new QFilter("id", "=", id)});
        // A missing record falls back to the id as text, so the log still names something. For
        // example, period 1001 with no fa_period row becomes "1001".
        return found == null ? String.valueOf(id) : found.getString("name");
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
