/*
 * Looks up what a card import checks its rows against: whether an asset category may be used by an
 * org, an asset book, and the period holding a date.
 */
package kd.fi.fa.cache;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 引入卡片时的校验数据。
 */
public class FaImportCardThreadCacheUtil {

    /** 资产类别是否为该资产组织可用的基础资料。 */
    public static boolean getAsetValidate(long assetCatId, long orgId) {
        // The base data filter keeps only the categories the org may use, and adding the id
        // narrows that to a yes-or-no answer for the one category.
        return QueryServiceHelper.exists("fa_assetcategory", new QFilter[] {
            BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", orgId), new QFilter("id", "=", assetCatId)});
    }

    /** 资产账簿。 */
    public static DynamicObject getAssetBookById(Object bookId) {
        return BusinessDataServiceHelper.loadSingleFromCache(bookId, "fa_assetbook");
    }

    /** 期间类型下包含该日期的会计期间，没有时为 null。 */
    public static DynamicObject getBizPeriod(Object periodTypeId, Date date) {
        // Both bounds are inclusive, so a date on a period's first or last day falls in that
        // period.
        return BusinessDataServiceHelper.loadSingleFromCache("fa_period", new QFilter[] {
            new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
            new QFilter("enddate", ">=", date)});
    }
}
