// Stand-in of the host platform: the filter panel of a list is set up; its columns may be changed.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;

public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerInitEvent(FilterContainer source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return ((FilterContainer) getSource()).getCommonFilterColumns();
    }
}
