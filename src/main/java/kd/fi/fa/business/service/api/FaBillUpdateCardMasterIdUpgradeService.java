/*
 * Contract of a single upgrade run, implemented per bill type by
 * FaBillUpdateCardMasterIdUpgradeServiceImpl.
 */
package kd.fi.fa.business.service.api;

/**
 * 单据关联的实物卡片 masterid 升级。
 */
public interface FaBillUpdateCardMasterIdUpgradeService {

    void executeUpgradeService();
}
