// Stand-in of the host platform: a column of a list on a field (a property path) of its entity;
// its key is the path without its entry, dots written as "_"; a summary of 1 totals it.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String fieldName;
    private final String listFieldKey;
    private int summary;

    public ListColumn(String fieldName, String listFieldKey, int summary) {
        this.fieldName = fieldName;
        this.listFieldKey = listFieldKey;
        this.summary = summary;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
