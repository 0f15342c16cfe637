// Stand-in of the host platform: the parameter that shows the list of a bill or base data entity.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    /** The ids of the records a link query opens the list on; none where the list opens otherwise. */
    public java.util.List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    private boolean lookUp;

    /** Whether the list is shown as a picker (F7): a picker keeps its filters, without the user's org permission. */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    private boolean multiSelect;
    private boolean hasRight;

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
