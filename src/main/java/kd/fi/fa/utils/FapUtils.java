package kd.fi.fa.utils;

import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;

/**
 * Look-ups of the personal asset pages: the user's bills by status and the inventory items the
 * user has to take.
 */
public class FapUtils {

    /** The count of the user's apply bills in one of the bill statuses. */
    public static int findFaAssetApplyByApplyerIdAndBillStatus(Long userId, BillStatus... statuses) {
        return count("fa_asset_apply", "applier", userId, "billstatus", statuses);
    }

    /** The count of the transfer bills the user sent in one of the business statuses. */
    public static int findFaAssetTransferByApplyerIdAndBizStatus(Long userId, FaAssetTranfer.BizStatusEnum... statuses) {
        return count("fa_asset_transfer", "sender", userId, "bizstatus", statuses);
    }

    /** The count of the user's drawback bills in one of the business statuses. */
    public static int findFaAssetDrawbackByApplyerIdAndBizStatus(Long userId, FaAssetDrawback.BizStatusEnum... statuses) {
        return count("fa_asset_drawback", "applier", userId, "bizstatus", statuses);
    }

    /**
     * The inventory items of the user: those of the cards the user heads that nobody was entrusted
     * with, and those entrusted to the user.
     */
    public static QFilter FindInventoryRecordByUserId(Long userId) {
        QFilter own = new QFilter("realcard.headuseperson", "=", userId).and(new QFilter("inventoryentrust", "is null"));
        return own.or(new QFilter("inventoryentrust.consignee", "=", userId));
    }

    private static int count(String entity, String userField, Long userId, String statusField, Enum<?>[] statuses) {
        QFilter[] filters = {new QFilter(userField, "=", userId), new QFilter(statusField, "in", statuses)};
        return QueryServiceHelper.query(entity, "id", filters).size();
    }
}
