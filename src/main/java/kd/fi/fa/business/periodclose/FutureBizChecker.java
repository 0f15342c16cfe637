package kd.fi.fa.business.periodclose;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the bills of the org that the real cards take part in from a date on: the subsequent
 * business that keeps a change of the cards back.
 */
public class FutureBizChecker {

    /** The bills checked: entity, then its date field and the path of its cards. */
    private static final Map<String, String[]> BILLS = new LinkedHashMap<>();
    static {
        BILLS.put("fa_clearbill", new String[] {"cleardate", "detail_entry.realcard"});
        BILLS.put("fa_change_dept", new String[] {"changedate", "fieldentry.realcard"});
    }

    private final String billEntity;
    private final Object orgId;
    private final Set<Object> realCardIds;
    private final Object date;
    private boolean compDate4EndDate = true;

    /** billEntity, when given, is the bill that asks, left out of the check. */
    public FutureBizChecker(String billEntity, Object orgId, Set<Object> realCardIds, Object date) {
        this.billEntity = billEntity;
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.date = date;
    }

    /** true: bills after the date count; false: bills on the date count too. */
    public void setCompDate4EndDate(boolean compDate4EndDate) {
        this.compDate4EndDate = compDate4EndDate;
    }

    /** The numbers of the bills found, or empty when there are none. */
    public Optional<String> check() {
        Set<String> billNos = new TreeSet<>();
        for (Map.Entry<String, String[]> bill : BILLS.entrySet()) {
            if (bill.getKey().equals(billEntity)) {
                continue;
            }
            for (DynamicObject row : QueryServiceHelper.query(bill.getKey(), "billno", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter(bill.getValue()[1], "in", realCardIds),
                new QFilter(bill.getValue()[0], compDate4EndDate ? ">" : ">=", date)})) {
                billNos.add(row.getString("billno"));
            }
        }
        return billNos.isEmpty() ? Optional.empty() : Optional.of(String.join("、", billNos));
    }
}
