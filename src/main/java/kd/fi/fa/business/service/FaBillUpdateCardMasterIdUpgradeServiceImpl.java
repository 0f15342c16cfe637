/*
 * For one bill type, loads every bill, fills the masterid field of each entry row and sub-entry
 * row from the row's real card, then saves all bills together.
 */
package kd.fi.fa.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;

/**
 * 单据分录（及其子分录）上没有实物卡片 masterid 的行，取其实物卡片的 masterid。
 */
public class FaBillUpdateCardMasterIdUpgradeServiceImpl implements FaBillUpdateCardMasterIdUpgradeService {

    private final FaUpgradeMasterIdBillTypeEnum billType;

    public FaBillUpdateCardMasterIdUpgradeServiceImpl(FaUpgradeMasterIdBillTypeEnum billType) {
        this.billType = billType;
    }

    @Override
    public void executeUpgradeService() {
        // Each array gives, by position, the collection name, the real card field and the masterid
        // field. Only the first element of subEntry names the sub-collection under each entry row.
        String[] entry = billType.getEntry();
        String[] subEntry = billType.getSubEntry();
        // A null filter loads every bill of the entity, with only id and the entry.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billType.getEntityName(), "id," + entry[0], null);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry[0])) {
                fill(row, entry);
                for (DynamicObject subRow : row.getDynamicObjectCollection(subEntry[0])) {
                    fill(subRow, subEntry);
                }
            }
        }
        // One save for all bills, so a failure leaves none of them changed.
        SaveServiceHelper.save(bills);
    }

    private static void fill(DynamicObject row, String[] fields) {
        DynamicObject realCard = row.getDynamicObject(fields[1]);
        // Only rows that have a real card and a masterid of 0 are filled. Rows that already have a
        // masterid keep it.
        if (realCard != null && row.getLong(fields[2]) == 0L) {
            row.set(fields[2], realCard.getLong("masterid"));
        }
    }
}
