package kd.fi.fa.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;

/**
 * 单据分录上没有实物卡片 masterid 的行，取其实物卡片的 masterid。
 */
public class FaBillUpdateCardMasterIdUpgradeServiceImpl implements FaBillUpdateCardMasterIdUpgradeService {

    private final FaUpgradeMasterIdBillTypeEnum billType;

    public FaBillUpdateCardMasterIdUpgradeServiceImpl(FaUpgradeMasterIdBillTypeEnum billType) {
        this.billType = billType;
    }

    @Override
    public void executeUpgradeService() {
        DynamicObject[] bills = BusinessDataServiceHelper.load(billType.getEntityName(), "id," + billType.getEntryName(), null);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(billType.getEntryName())) {
                DynamicObject realCard = row.getDynamicObject(billType.getRealCardField());
                if (realCard != null && row.getLong(billType.getMasterIdField()) == 0L) {
                    row.set(billType.getMasterIdField(), realCard.getLong("masterid"));
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
