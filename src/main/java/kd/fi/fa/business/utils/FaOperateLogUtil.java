/*
 * Turns each FaIllegalOperateLogPo into a new fa_illegal_operate_log object and saves them all in
 * one call.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.po.FaIllegalOperateLogPo;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 非法操作日志（fa_illegal_operate_log）。
 */
public class FaOperateLogUtil {

    /** 每条记一条非法操作日志，操作人为当前用户。 */
    public static void insetFaIllegalOperateLog(List<FaIllegalOperateLogPo> logPoList) {
        // One log per po, in list order. An empty list saves an empty array.
        DynamicObject[] logs = new DynamicObject[logPoList.size()];
        for (int i = 0; i < logs.length; i++) {
            FaIllegalOperateLogPo po = logPoList.get(i);
            logs[i] = BusinessDataServiceHelper.newDynamicObject("fa_illegal_operate_log");
            // The org id string is parsed here. A non-numeric one throws before any log is saved,
            // because the save happens only after the loop.
            logs[i].set("org", Long.valueOf(po.getOrgId()));
            logs[i].set("entityid", po.getEntityId());
            logs[i].set("operatekey", po.getOperatekey());
            logs[i].set("operatelog", po.getOperateLog());
            // Each log records the current user and the current time, not values taken from the
            // po.
            logs[i].set("creator", ContextUtil.getUserId());
            logs[i].set("createtime", new Date());
        }
        SaveServiceHelper.save(logs);
    }
}
