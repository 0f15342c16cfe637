// Stand-in of the host platform: the filter panel of a list, with its common columns.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final String billFormId;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainer(String key, String billFormId) {
        super(key);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
