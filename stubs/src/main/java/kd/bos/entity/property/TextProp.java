// Stand-in of the host platform: a TextProp field of an entity.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }
}
