package kd.fi.fa.business.utils;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaDepreAdjustUtils {

    /**
     * The message naming those of the cards that a depreciation adjustment bill of the org,
     * depreciation use and period already holds, or null when none does.
     */
    public static String getAlreadyDepAdjustCardMsg(Object orgId, Object depreUseId, Object periodId, Set<Object> cardIds) {
        Set<String> numbers = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fa_depreadjustbill", "entryentity.realcard.number number",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId), new QFilter("entryentity.realcard", "in", cardIds)})) {
            numbers.add(row.getString("number"));
        }
        if (numbers.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("卡片本期已做过折旧调整，不能重复调整：%s", "FaDepreAdjustUtils_0",
            "fi-fa-business"), String.join("、", numbers));
    }
}
