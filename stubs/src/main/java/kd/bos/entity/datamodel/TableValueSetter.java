// Stand-in of the host platform: values for entry rows created in one go, by field and row index.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> rows = new TreeMap<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    public void set(String field, Object value, int index) {
        rows.computeIfAbsent(index, i -> new LinkedHashMap<>()).put(field, value);
    }

    /** A row with values of the fields named at creation, in their order. */
    public void addRow(Object... values) {
        int index = rows.size();
        for (int i = 0; i < values.length; i++) {
            set(fields.get(i), values[i], index);
        }
    }

    public int getCount() {
        return rows.size();
    }

    /** The rows' values, by row index. */
    public Map<Integer, Map<String, Object>> getRows() {
        return rows;
    }

    /** Names the next field whose values addRow gives. */
    public void addField(String field) {
        fields.add(field);
    }
}
