/*
 * Creates a new strict yyyy-MM-dd formatter on every call.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;

/**
 * 日期格式。
 */
public class DateUtil {

    /** 短日期格式 yyyy-MM-dd（每次新建，线程安全）。 */
    public static SimpleDateFormat getShortDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects out-of-range values such as month 13 and does not roll them over.
        format.setLenient(false);
        return format;
    }
}
