/*
 * Zeroes the year-to-date depreciation shown on list rows. The rows are indexed by financial card
 * id, one query fetches each card's period start and its book's current period start, and the rows
 * of cards whose period year is earlier get zero. Only the rows in memory change, and nothing is
 * saved here.
 */
package kd.fi.fa.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 本年累计折旧：财务卡片所属期间早于其账簿当前期间所在年度时，本年还未计提折旧，本年累计折旧应显示为零。
 */
public class AddUpYearDepreUtils {

    /**
     * 列表上的本年累计折旧列（资产卡片列表为财务分录的 fin_addupyeardepre，取财务分录的财务卡片；其他为行上的
     * addupyeardepre，行即财务卡片）置零；列表没有该列时不处理。
     */
    public static void handleAddupYeardepreListField(DynamicObjectCollection rows, String formId) {
        boolean assetCard = "fa_asset_card".equals(formId);
        String field = assetCard ? "finentry.fin_addupyeardepre" : "addupyeardepre";
        // Empty rows, or a list without the column, are left as they are.
        if (rows.isEmpty() || rows.getDynamicObjectType().getProperty(field) == null) {
            return;
        }
        Map<Long, DynamicObject> id2Row = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // On the asset card list the financial card hangs off the finance entry and may be
            // absent; rows without one are skipped.
            DynamicObject finCard = assetCard ? row.getDynamicObject("finentry.fincard") : row;
            if (finCard != null) {
                // When two rows carry the same financial card, the map keeps only the later row,
                // so only that row is zeroed.
                id2Row.put(finCard.getLong("id"), row);
            }
        }
        for (Long finCardId : getAddupyeardepreSetZeroFinCardIdList(id2Row)) {
            // Each returned id came from the map's keys, so the lookup always finds a row.
            id2Row.get(finCardId).set(field, BigDecimal.ZERO);
        }
    }

    /** 所属期间的年度早于账簿当前期间年度的财务卡片 id。 */
    public static List<Long> getAddupyeardepreSetZeroFinCardIdList(Map<Long, DynamicObject> id2FinCardMap) {
        List<Long> ids = new ArrayList<>();
        if (id2FinCardMap.isEmpty()) {
            return ids;
        }
        for (DynamicObject card : QueryServiceHelper.query("fa_card_fin", "id,period.begindate,assetbook.curperiod.begindate",
            new QFilter[] {new QFilter("id", "in", id2FinCardMap.keySet())})) {
            Date period = card.getDate("period.begindate");
            Date curPeriod = card.getDate("assetbook.curperiod.begindate");
            // Compares calendar years in the default time zone. A card whose period starts in year
            // N while the book's current period starts in year N+1 is zeroed, and a card in the
            // current year keeps its value. A missing date on either side also keeps the value.
            if (period != null && curPeriod != null && year(period) < year(curPeriod)) {
                ids.add(card.getLong("id"));
            }
        }
        return ids;
    }

    private static int year(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
