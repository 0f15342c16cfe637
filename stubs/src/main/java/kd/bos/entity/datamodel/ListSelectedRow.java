// Stand-in of the host platform: a row the user chose in a list, known by its primary key.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    private String number;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this(primaryKeyValue);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    private Object entryPrimaryKeyValue;

    /** The id of the entry row the list row shows, where the list shows entry fields. */
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }
}
