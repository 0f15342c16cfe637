/*
 * Fills a lease contract's derived fields through IObjWrapper, so each method works on a form
 * model and on a data package alike. Several methods read values that others write: setLeaseMonths
 * must come before setIsExempt and setDiscountRate, setInitConfirmDate before setDepreMonths, and
 * setDiscountRate before setDailyDiscountRate. Month counts all go through months, which counts
 * inclusive calendar months. Apart from setFreeLeaseMonths and setTransitionPlan, a method with
 * missing input leaves its field as it was.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.IObjWrapper;

/**
 * 租赁合同由录入字段推算的字段。期数按自然月计，不足一月按一月：2024-01-01 至 2024-12-31 为 12 期，
 * 2024-01-15 至 2024-02-20 为 2 期。缺少所需日期时不推算。
 */
public class LeaseContractCal {

    /** 租赁期不超过 12 个月的短期租赁豁免确认使用权资产。 */
    private static final int EXEMPT_MAX_MONTHS = 12;

    /** 租赁期数（leasemonths）：租赁开始日（leasestartdate）至租赁结束日（leaseenddate）。 */
    public static void setLeaseMonths(IObjWrapper contract) {
        // A missing or non-date start or end date leaves leasemonths unchanged.
        Integer months = months(contract.get("leasestartdate"), contract.get("leaseenddate"));
        if (months != null) {
            contract.set("leasemonths", months);
        }
    }

    /** 免租期数（freeleasemonths）：免租开始日至免租结束日，没有免租期时为 0。 */
    public static void setFreeLeaseMonths(IObjWrapper contract) {
        Integer months = months(contract.get("freestartdate"), contract.get("freeenddate"));
        // Unlike the other counts, missing free-rent dates write 0 instead of leaving the field
        // unchanged.
        contract.set("freeleasemonths", months == null ? 0 : months);
    }

    /** 初始确认日（initconfirmdate）：租赁开始日；早于系统切换日（sysswitchdate）的合同为系统切换日。 */
    public static void setInitConfirmDate(IObjWrapper contract) {
        Date start = (Date) contract.get("leasestartdate");
        Date switchDate = (Date) contract.get("sysswitchdate");
        if (start != null) {
            // A start date on the switch date itself is not before it, so the start date is kept.
            contract.set("initconfirmdate", switchDate != null && start.before(switchDate) ? switchDate : start);
        }
    }

    /** 租赁期起始日（leasetermstartdate）：租赁开始日与免租开始日中较早的一天。 */
    public static void setLeaseTermStartDate(IObjWrapper contract) {
        Date start = (Date) contract.get("leasestartdate");
        Date freeStart = (Date) contract.get("freestartdate");
        if (start != null) {
            // Without a free-rent start, the term starts on the lease start date.
            contract.set("leasetermstartdate", freeStart != null && freeStart.before(start) ? freeStart : start);
        }
    }

    /** 是否豁免（isexempt）：租赁期数不超过 12 期的短期租赁。 */
    public static void setIsExempt(IObjWrapper contract) {
        Object months = contract.get("leasemonths");
        if (months != null && !"".equals(months)) {
            // Parses the stored text, so 12 gives true and 13 gives false. Non-numeric text throws
            // NumberFormatException.
            contract.set("isexempt", Integer.parseInt(months.toString()) <= EXEMPT_MAX_MONTHS);
        }
    }

    /** 过渡方案（transitionplan）只用于早于系统切换日开始的合同，其他合同清空。 */
    public static void setTransitionPlan(IObjWrapper contract) {
        Date start = (Date) contract.get("leasestartdate");
        Date switchDate = (Date) contract.get("sysswitchdate");
        // Clears the plan when either date is missing or the lease starts on or after the switch
        // date. Otherwise the plan is left as entered.
        if (switchDate == null || start == null || !start.before(switchDate)) {
            contract.set("transitionplan", "");
        }
    }

    /** 折旧月数（depremonths）：初始确认日至租赁结束日。 */
    public static void setDepreMonths(IObjWrapper contract) {
        // Uses the stored initconfirmdate, so that date must already be set for this to count
        // anything.
        Integer months = months(contract.get("initconfirmdate"), contract.get("leaseenddate"));
        if (months != null) {
            contract.set("depremonths", months);
        }
    }

    /** 折现率（discountrate）：租赁期数落在其期限（minmonths 至 maxmonths）内的折现率（fa_discountrate），年利率，如 0.0475。 */
    public static void setDiscountRate(IObjWrapper contract) {
        Object months = contract.get("leasemonths");
        if (months == null || "".equals(months)) {
            return;
        }
        // Both bounds are inclusive: a rate with minmonths 1 and maxmonths 12 matches a 12-month
        // lease.
        DynamicObject rate = QueryServiceHelper.queryOne("fa_discountrate", "rate", new QFilter[] {
            new QFilter("minmonths", "<=", months), new QFilter("maxmonths", ">=", months)});
        // When no rate covers the term, discountrate keeps its previous value.
        if (rate != null) {
            contract.set("discountrate", rate.getBigDecimal("rate"));
        }
    }

    /** 日折现率（dailydiscountrate）：与年折现率等效的日复利，(1 + 年利率)^(1/365) - 1，保留 10 位小数。 */
    public static void setDailyDiscountRate(IObjWrapper contract) {
        double annual = contract.getBigDecimal("discountrate").doubleValue();
        // Computed in double precision. Example: an annual rate of 0.0475 gives a daily rate of
        // about 0.000127. A zero rate, which DataModelWrapper returns for an empty field, gives 0.
        BigDecimal daily = new BigDecimal(Math.pow(1 + annual, 1.0 / 365) - 1, MathContext.DECIMAL64);
        contract.set("dailydiscountrate", daily.setScale(10, RoundingMode.HALF_UP));
    }

    private static Integer months(Object from, Object to) {
        // Also covers null, since null is not an instance of Date.
        if (!(from instanceof Date) || !(to instanceof Date)) {
            return null;
        }
        // Adding a day makes the end date inclusive. Example: 2024-01-15 to 2024-02-20 becomes a
        // period of 1 month 6 days, and the leftover days count as one more month, giving 2.
        Period period = Period.between(local((Date) from), local((Date) to).plusDays(1));
        return (int) period.toTotalMonths() + (period.getDays() > 0 ? 1 : 0);
    }

    private static LocalDate local(Date date) {
        // java.sql.Date does not support toInstant, so it is converted with its own toLocalDate.
        // Other dates use the system time zone.
        return date instanceof java.sql.Date ? ((java.sql.Date) date).toLocalDate()
            : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
