// Stand-in of the host platform: a IntegerProp field of an entity.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }
}
