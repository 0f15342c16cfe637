// Stand-in of the host platform: one row of a DataSet, read by column name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    default Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).intValue();
    }

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    default Date getDate(String field) {
        Object value = get(field);
        return value instanceof java.time.LocalDate ? java.sql.Date.valueOf((java.time.LocalDate) value) : (Date) value;
    }

    default Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString());
    }
}
