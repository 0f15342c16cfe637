// Stand-in of the host platform: a LongProp field of an entity.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
