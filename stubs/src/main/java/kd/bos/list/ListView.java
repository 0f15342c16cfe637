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
        e.getQFilters().addAll(filterContainerFilters());
        rows = Store.load(billFormId, e.getQFilters().toArray(new QFilter[0]));
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    private kd.bos.filter.FilterContainer filterContainer;

    /** Sets up the filter panel "filtercontainerap" with common columns on the fields and lets the plug-ins change it. */
    public void initFilterContainer(String... fieldNames) {
        filterContainer = new kd.bos.filter.FilterContainer("filtercontainerap", billFormId);
        for (String fieldName : fieldNames) {
            filterContainer.getCommonFilterColumns().add(new kd.bos.filter.CommonFilterColumn(fieldName));
        }
        addControl(filterContainer);
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(
            new kd.bos.form.events.FilterContainerInitEvent(filterContainer));
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
    }

    public kd.bos.filter.FilterContainer getFilterContainer() {
        return filterContainer;
    }

    /**
     * The filters of the values chosen in the panel's columns: a date column (values "yyyy-MM-dd")
     * keeps the days from its first value to its last where it has two, any other column one of its values.
     */
    private List<QFilter> filterContainerFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (filterContainer == null) {
            return filters;
        }
        for (kd.bos.filter.FilterColumn column : filterContainer.getCommonFilterColumns()) {
            List<Object> values = ((kd.bos.filter.CommonFilterColumn) column).getDefaultValues();
            if (values == null || values.isEmpty()) {
                continue;
            }
            if (String.valueOf(values.get(0)).matches("\\d{4}-\\d{2}-\\d{2}")) {
                java.time.ZoneId zone = java.time.ZoneId.systemDefault();
                java.time.LocalDate from = java.time.LocalDate.parse(String.valueOf(values.get(0)));
                filters.add(new QFilter(column.getFieldName(), ">=", java.util.Date.from(from.atStartOfDay(zone).toInstant())));
                if (values.size() > 1) {
                    java.time.LocalDate to = java.time.LocalDate.parse(String.valueOf(values.get(values.size() - 1)));
                    filters.add(new QFilter(column.getFieldName(), "<",
                        java.util.Date.from(to.plusDays(1).atStartOfDay(zone).toInstant())));
                }
            } else {
                filters.add(new QFilter(column.getFieldName(), "in", values));
            }
        }
        return filters;
    }
}
