// Stand-in of the host platform: a column of a list's filter panel, on a field of the listed entity.
package kd.bos.filter;

public class FilterColumn extends kd.bos.form.control.Control {

    private String fieldName;

    public FilterColumn(String fieldName) {
        super(fieldName);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
