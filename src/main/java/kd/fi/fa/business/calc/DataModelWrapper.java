/*
 * Lets the amount calculations work on a form's header fields, reading values straight from the
 * model and writing them back through setValue.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 包装表单的数据模型：读写表头字段，写入时触发字段的值更新事件。
 */
public class DataModelWrapper implements IObjWrapper {

    private final IDataModel model;

    public DataModelWrapper(IDataModel model) {
        this.model = model;
    }

    @Override
    public Object get(String field) {
        return model.getValue(field);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object value = model.getValue(field);
        // A null or empty-string value counts as zero, for example an unfilled amount field. Any
        // other value is parsed from its text, so non-numeric text throws NumberFormatException.
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    @Override
    public void set(String field, Object value) {
        model.setValue(field, value);
    }
}
