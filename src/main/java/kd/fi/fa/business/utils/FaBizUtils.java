package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBizUtils {

    /** The org's main asset book with the fields, or null. */
    public static DynamicObject getAsstBookByOrg(long orgId, String fields) {
        return QueryServiceHelper.queryOne("fa_assetbook", fields,
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)});
    }
}
