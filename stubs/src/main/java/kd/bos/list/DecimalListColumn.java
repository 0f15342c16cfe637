// Stand-in of the host platform: a list column of numbers or amounts.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    public DecimalListColumn(String fieldName, String listFieldKey, int summary) {
        super(fieldName, listFieldKey, summary);
    }
}
