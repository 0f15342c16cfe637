/*
 * Implemented over a form data model and over a data package.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

/**
 * 计算时读写卡片字段的包装。
 */
public interface IObjWrapper {

    Object get(String field);

    BigDecimal getBigDecimal(String field);

    void set(String field, Object value);
}
