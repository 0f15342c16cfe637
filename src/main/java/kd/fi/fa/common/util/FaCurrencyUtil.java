/*
 * Rounds an amount half up to its currency's amount precision. With precision 2, 10.125 becomes
 * 10.13 and 10.124 becomes 10.12.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按币种精度取数。
 */
public class FaCurrencyUtil {

    /** 金额按币种的金额精度（amtprecision）四舍五入；没有币种时原样返回。 */
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
        return currency == null ? amount : amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
