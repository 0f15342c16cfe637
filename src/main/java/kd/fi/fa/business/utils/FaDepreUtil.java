package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaDepreUtil {

    /**
     * Whether a depreciation summary of the org and depreciation use in the period (or, with
     * withLaterPeriods, in the period or a later one) has a voucher.
     */
    public static boolean hasVoucher(Object orgId, Object depreUseId, Object periodId, boolean withLaterPeriods) {
        return QueryServiceHelper.exists("fa_depre_splitsum", new QFilter[] {new QFilter("org", "=", orgId),
            new QFilter("depreuse", "=", depreUseId), new QFilter("period", withLaterPeriods ? ">=" : "=", periodId),
            new QFilter("isvoucher", "=", Boolean.TRUE)});
    }
}
