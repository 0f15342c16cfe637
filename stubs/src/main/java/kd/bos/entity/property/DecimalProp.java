// Stand-in of the host platform: a DecimalProp field of an entity.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }

    @Override
    public Class<?> getPropertyType() {
        return java.math.BigDecimal.class;
    }
}
