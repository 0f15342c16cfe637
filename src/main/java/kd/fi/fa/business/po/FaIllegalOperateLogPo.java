/*
 * Holds the content of one illegal-operation log entry, which FaOperateLogUtil copies field by
 * field into fa_illegal_operate_log.
 */
package kd.fi.fa.business.po;

/**
 * 一条非法操作日志的内容：组织、单据、操作和日志说明。
 */
public class FaIllegalOperateLogPo {

    /**
     * Kept as a string, but FaOperateLogUtil parses it with Long.valueOf, so it must hold a
     * decimal number.
     */
    private String orgId;
    private String entityId;
    private String operatekey;
    private String operateLog;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOperatekey() {
        return operatekey;
    }

    public void setOperatekey(String operatekey) {
        this.operatekey = operatekey;
    }

    public String getOperateLog() {
        return operateLog;
    }

    public void setOperateLog(String operateLog) {
        this.operateLog = operateLog;
    }
}
