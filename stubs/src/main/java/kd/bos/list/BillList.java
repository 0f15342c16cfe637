// Stand-in of the host platform: the list control of a list form, with the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects the rows. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    private kd.bos.form.events.BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;

    /** The columns the list creates, while it creates them; null otherwise. */
    public kd.bos.form.events.BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        return beforeCreateListColumnsArgs;
    }

    public void setBeforeCreateListColumnsArgs(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
        this.beforeCreateListColumnsArgs = args;
    }
}
