// Stand-in of the host platform: the user searches in a filter panel; the values chosen per part
// ("customfilter", "schemefilter": entries with "FieldName" and "Value" lists) and the scheme's
// conditions.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;
    private final transient FilterParameter filterParameter;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
            FilterParameter filterParameter) {
        super(source);
        this.filterValues = filterValues;
        this.filterParameter = filterParameter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
