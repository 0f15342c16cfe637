// Stand-in of the host platform: the conditions the user entered in a filter grid, each a field, a
// compare operator of QFilter and a value, all to hold.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<Object[]> rows = new ArrayList<>();

    /** The user adds a condition on the field. */
    public void add(String fieldName, String compare, Object value) {
        rows.add(new Object[] {fieldName, compare, value});
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
