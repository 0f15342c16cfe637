// Stand-in of the host platform: a field a list shows, known by its key and read from the entity
// by its field name (a property path); a summary of 1 sums it over the list.
package kd.bos.entity.datamodel;

public class ListField {

    private final String key;
    private String fieldName;
    private int summary;

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
