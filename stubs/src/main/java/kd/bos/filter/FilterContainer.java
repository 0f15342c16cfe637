// Stand-in of the host platform: the filter panel of a list or form, with its common columns. On a
// form it tells its listeners when it is set up, when the user searches and before a field's picker
// opens.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    private String billFormId;
    private String entityId;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = listeners();
    private final List<SearchClickListener> searchListeners = listeners();
    private final List<BeforeFilterF7SelectListener> f7Listeners = listeners();

    public FilterContainer(String key) {
        super(key);
    }

    public FilterContainer(String key, String billFormId) {
        super(key);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The panel is set up when its form is shown. */
    public void init() {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this);
        initListeners.forEach(l -> l.filterContainerInit(event));
    }

    /** The user searches with the values chosen in the columns and the scheme's conditions. */
    public void search(Map<String, List<Map<String, List<Object>>>> filterValues, List<QFilter> schemeFilters) {
        FilterParameter parameter = new FilterParameter();
        parameter.getQFilters().addAll(schemeFilters);
        SearchClickEvent event = new SearchClickEvent(this, filterValues, parameter);
        searchListeners.forEach(l -> l.click(event));
    }

    /** The picker of the field is about to open; answers the conditions the listeners add. */
    public List<QFilter> beforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName);
        f7Listeners.forEach(l -> l.beforeF7Select(event));
        return event.getQfilters();
    }
}
