// Stand-in of the host platform: a DateProp field of an entity.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() {
        return java.util.Date.class;
    }
}
