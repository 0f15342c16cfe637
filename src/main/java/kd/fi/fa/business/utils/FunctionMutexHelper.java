/*
 * Builds the function lock key of an asset book and releases that key's lock by deleting its rows
 * from t_fa_mutex over the asset database route.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DB;

/**
 * 功能互斥锁：以键（如资产账簿计提折旧）在 t_fa_mutex 中登记的锁（实体 "function"）。
 */
public class FunctionMutexHelper {

    private static final String FUNCTION = "function";

    /** 资产账簿的功能锁键。 */
    public static String key(Object bookPk) {
        return "fa_assetbook_" + bookPk;
    }

    /** 强制释放该键的功能锁，不论由谁持有。 */
    public static void forceUnlock(String key) {
        DB.execute(FaConstants.faDBRoute, "DELETE FROM t_fa_mutex WHERE fentity = ? and fgroupid = ?", new Object[] {FUNCTION, key});
    }
}
