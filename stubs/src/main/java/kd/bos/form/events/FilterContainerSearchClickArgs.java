// Stand-in of the host platform: the user searched the list with the values chosen per field.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final Map<String, List<Object>> filterValues;

    private final kd.bos.form.control.events.SearchClickEvent searchClickEvent;

    /** The values chosen per field; the search event holds them as entries of "customfilter". */
    public FilterContainerSearchClickArgs(Map<String, List<Object>> filterValues) {
        this.filterValues = filterValues;
        List<Map<String, List<Object>>> custom = new java.util.ArrayList<>();
        filterValues.forEach((field, values) -> custom.add(new java.util.HashMap<>(Map.of("FieldName",
            new java.util.ArrayList<>(List.of(field)), "Value", new java.util.ArrayList<>(values)))));
        searchClickEvent = new kd.bos.form.control.events.SearchClickEvent(this,
            new java.util.HashMap<>(Map.of("customfilter", custom)), null);
    }

    public kd.bos.form.control.events.SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The values chosen for the field, or null where none is. */
    public List<Object> getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
