/*
 * Writes one fa_operation_log record per call, taking the operation's details from the po and its
 * outcome from status and text.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 操作日志（fa_operation_log）。
 */
public class FaOperationLogUtils {

    /** 记一条操作日志：操作内容、结果和说明（如异常堆栈），操作人为当前用户。 */
    public static void insertOperationLog(FaOperationLogInsertPo po, FaOperationStatusEnum status, String text) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fa_operation_log");
        log.set("orgname", po.getOrgName());
        log.set("depreusename", po.getDepreUseName());
        log.set("bookname", po.getBookName());
        log.set("periodname", po.getPeriodName());
        log.set("count", po.getCount());
        log.set("formid", po.getFormId());
        log.set("params", po.getParams());
        // Both enums are stored by name, so neither opType nor status may be null.
        log.set("optype", po.getOpType().name());
        log.set("status", status.name());
        log.set("text", text);
        // The creator and time are taken here from the current user and clock, not from the po.
        log.set("creator", ContextUtil.getUserId());
        log.set("createtime", new Date());
        // Saved on its own, so each call writes immediately.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
