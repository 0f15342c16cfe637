// Stand-in of the host platform: a shown list of an entity, with a tree view on its left where the
// list has one; refresh asks the plug-ins for their filters and loads the rows that hold them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListView extends FormView implements IListView {

    private final String billFormId;
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(String billFormId, FormDataModel model) {
        super("bos_list", model, null);
        this.billFormId = billFormId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        rows = Store.load(billFormId, e.getQFilters().toArray(new QFilter[0]));
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }
}
