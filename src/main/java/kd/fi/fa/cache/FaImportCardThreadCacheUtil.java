package kd.fi.fa.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 引入卡片时的校验数据。
 */
public class FaImportCardThreadCacheUtil {

    /** 资产类别是否为该资产组织可用的基础资料。 */
    public static boolean getAsetValidate(long assetCatId, long orgId) {
        return QueryServiceHelper.exists("fa_assetcategory", new QFilter[] {
            BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", orgId), new QFilter("id", "=", assetCatId)});
    }
}
