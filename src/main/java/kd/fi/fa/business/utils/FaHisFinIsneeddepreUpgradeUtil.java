/*
 * Runs one raw SQL update on the fa route that sets fisneeddepre to "0" on each finance card row
 * where it is null. Rows that have a value are untouched.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DB;

/**
 * isneeddepre 历史数据：该字段出现前的财务卡片没有值，按当时的规则（增加当期不计提折旧）补为否。
 */
public class FaHisFinIsneeddepreUpgradeUtil {

    public static void hisFinIsneeddepreUpgrade() {
        DB.execute(FaConstants.faDBRoute, "UPDATE T_FA_CARD_FIN SET fisneeddepre = ? WHERE fisneeddepre IS NULL", new Object[] {"0"});
    }
}
