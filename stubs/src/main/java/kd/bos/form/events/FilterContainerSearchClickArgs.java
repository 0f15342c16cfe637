// Stand-in of the host platform: the user searched the list with the values chosen per field.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> filterValues) {
        this.filterValues = filterValues;
    }

    /** The values chosen for the field, or null where none is. */
    public List<Object> getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
