// Stand-in of the host platform: a BooleanProp field of an entity.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }
}
