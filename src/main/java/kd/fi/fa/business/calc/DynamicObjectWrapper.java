/*
 * Lets the amount calculations read and write a card's data package directly; set fires no form
 * events.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 包装一张卡片的数据包。
 */
public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject obj;

    public DynamicObjectWrapper(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public Object get(String field) {
        return obj.get(field);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        // Leaves every conversion to DynamicObject.getBigDecimal, with none of the empty-value
        // handling that DataModelWrapper does.
        return obj.getBigDecimal(field);
    }

    @Override
    public void set(String field, Object value) {
        obj.set(field, value);
    }
}
