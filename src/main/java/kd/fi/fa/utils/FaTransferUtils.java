/*
 * Finds the base currency of the main book of the bill's org, through FaBizUtils, loading only
 * that one field of the book.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 资产单据共用的取数。
 */
public class FaTransferUtils {

    /** 单据核算组织主账簿的本位币 id；没有组织或主账簿时为 null。 */
    public static Object getBaseCurrencyPK(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // A missing org skips the book look-up, and a missing book gives null, so the caller sees
        // null in both cases.
        DynamicObject mainBook = org == null ? null : FaBizUtils.getAsstBookByOrg(org.getLong("id"), "basecurrency");
        return mainBook == null ? null : mainBook.get("basecurrency");
    }
}
