package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBizUtils {

    /** The org's main asset book (id, current period), or null. */
    public static DynamicObject getAsstBookByOrg(long orgId) {
        return getAsstBookByOrg(orgId, "id,curperiod");
    }

    /** The org's main asset book with the fields, or null. */
    public static DynamicObject getAsstBookByOrg(long orgId, String fields) {
        return QueryServiceHelper.queryOne("fa_assetbook", fields,
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)});
    }

    /** The org's enabled asset books (those with a current period). */
    public static List<DynamicObject> getEnableAsstBooksByOrg(Long orgId) {
        List<DynamicObject> books = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("fa_assetbook", "*",
            new QFilter[] {new QFilter("org", "=", orgId)})));
        books.removeIf(book -> book.getLong("curperiod_id") == 0L);
        return books;
    }

    /** The org's asset books, the main book first, the others in the order they were made. */
    public static List<DynamicObject> loadAssetBookByOrgOrder(long orgId) {
        List<DynamicObject> books = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("fa_assetbook",
            "id,depreuse,curperiod,ismainbook,basecurrency", new QFilter[] {new QFilter("org", "=", orgId)})));
        books.sort(Comparator.comparing((DynamicObject b) -> !b.getBoolean("ismainbook")).thenComparing(b -> b.getLong("id")));
        return books;
    }

    /**
     * Holds the date field inside the current period of the org's main book: the picker may not go past
     * the period's end, nor before its start unless allowEarlier; a new bill gets today, moved into the
     * period where today lies outside it.
     */
    public static void setDate(IFormView view, String key, DateEdit dateEdit, boolean allowEarlier, boolean isNew) {
        setDate(view, key, dateEdit, allowEarlier, isNew, -1);
    }

    /** The same for the date field of an entry row (row -1: a header field). */
    public static void setDate(IFormView view, String key, DateEdit dateEdit, boolean allowEarlier, boolean isNew, int row) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        DynamicObject book = org == null ? null : getAsstBookByOrg(org.getLong("id"), "curperiod");
        DynamicObject period = book == null ? null : QueryServiceHelper.queryOne("fa_period", "begindate,enddate",
            new QFilter[] {new QFilter("id", "=", book.get("curperiod"))});
        if (period == null) {
            return;
        }
        Date begin = period.getDate("begindate");
        Date end = period.getDate("enddate");
        if (dateEdit != null) {
            dateEdit.setMaxDate(end);
            if (!allowEarlier) {
                dateEdit.setMinDate(begin);
            }
        }
        if (isNew) {
            Date today = new Date();
            Date date = today.after(end) ? end : today.before(begin) ? begin : today;
            if (row < 0) {
                view.getModel().setValue(key, date);
            } else {
                view.getModel().setValue(key, date, row);
            }
        }
    }

    /** Null when every asset book of the org is in the same current period, else the message telling it. */
    public static String checkOrgBookCurPeriodEqual(long orgId) {
        Set<Long> periods = new HashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "curperiod",
            new QFilter[] {new QFilter("org", "=", orgId)})) {
            periods.add(book.getLong("curperiod"));
        }
        return periods.size() <= 1 ? null : ResManager.loadKDString("组织下各资产账簿的当前期间不一致，请先将各账簿处理到同一期间。",
            "FaBizUtils_0", "fi-fa-business");
    }
}
