// Stand-in of the host platform: a shown list of an entity, with a tree view on its left where the
// list has one and the columns its metadata names ("listcolumns") in the list control "billlistap";
// refresh takes the list filters it is shown with (the linked ids, the orgs the user may view), asks
// the plug-ins for their filters and their data provider, and reads the rows and totals.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final String billFormId;
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(String billFormId, FormDataModel model) {
        super("bos_list", model, null);
        this.billFormId = billFormId;
        addControl(new kd.bos.list.BillList("billlistap"));
        createListColumns();
    }

    /** The columns of the list control, made from the metadata; the plug-ins may change them while the list binds. */
    private void createListColumns() {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(billFormId);
        List<kd.bos.list.IListColumn> columns = new ArrayList<>();
        type.getListColumns().forEach((field, summary) -> {
            String[] segments = field.split("\\.");
            String key = (type.getProperty(segments[0]) instanceof kd.bos.entity.property.EntryProp
                ? field.substring(segments[0].length() + 1) : field).replace('.', '_');
            Object property = ListDataProvider.propertyAt(type, field);
            columns.add(property instanceof kd.bos.entity.property.AmountProp || property instanceof kd.bos.entity.property.DecimalProp
                ? new kd.bos.list.DecimalListColumn(field, key, Integer.parseInt(summary))
                : new kd.bos.list.ListColumn(field, key, Integer.parseInt(summary)));
        });
        this.<kd.bos.list.BillList>getControl("billlistap")
            .setBeforeCreateListColumnsArgs(new kd.bos.form.events.BeforeCreateListColumnsArgs(columns));
    }

    /** A search binds the list again, as the platform does: its columns made anew, the plug-ins bind, the rows reload. */
    public void bindAgain() {
        createListColumns();
        java.util.EventObject event = new java.util.EventObject(this);
        getPlugins().forEach(p -> p.beforeBindData(event));
        getPlugins().forEach(p -> p.afterBindData(event));
        refresh();
    }

    /** Updating the list, or its list control, reloads its rows. */
    @Override
    public void updateView() {
        super.updateView();
        refresh();
    }

    @Override
    public void updateView(String key) {
        super.updateView(key);
        if ("billlistap".equals(key)) {
            refresh();
        }
    }

    /** A list's plug-ins hear the clicks on the items of its toolbar too. */
    @Override
    public void registerPlugins() {
        super.registerPlugins();
        getPlugins().forEach(p -> getControl("toolbarap").addItemClickListener(p));
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        if (getFormShowParameter() instanceof kd.bos.list.ListShowParameter) {
            e.getQFilters().addAll(((kd.bos.list.ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        fireListPlugins(plugin -> {
            plugin.setFilter(e);
            plugin.beforeCreateListDataProvider(providerArgs);
        });
        e.getQFilters().addAll(filterContainerFilters());
        e.getQFilters().addAll(linkAndPermissionFilters());
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
            : providerArgs.getListDataProvider();
        provider.setQuery(billFormId, new kd.bos.entity.list.QueryBuilder(e.getQFilters().toArray(new QFilter[0]), e.getOrderBy()));
        List<kd.bos.entity.datamodel.ListField> fields = new ArrayList<>();
        kd.bos.list.BillList list = getControl("billlistap");
        for (kd.bos.list.IListColumn column : list.getBeforeCreateListColumnsArgs().getListColumns()) {
            kd.bos.entity.datamodel.ListField field = new kd.bos.entity.datamodel.ListField(column.getListFieldKey());
            field.setFieldName(((kd.bos.list.ListColumn) column).getFieldName());
            field.setSummary(((kd.bos.list.ListColumn) column).getSummary());
            fields.add(field);
        }
        provider.setListFields(fields);
        rows = provider.getData(0, Integer.MAX_VALUE);
        queryResult = provider.getQueryResult();
    }

    /**
     * A list opened by link query shows the linked records only; a list that is no picker shows a user who
     * is not an administrator the records of the orgs where the user holds the view permission of its bill form.
     */
    private List<QFilter> linkAndPermissionFilters() {
        List<QFilter> filters = new ArrayList<>();
        kd.bos.list.ListShowParameter parameter = getFormShowParameter() instanceof kd.bos.list.ListShowParameter
            ? (kd.bos.list.ListShowParameter) getFormShowParameter() : new kd.bos.list.ListShowParameter();
        if (!parameter.getLinkQueryPkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", parameter.getLinkQueryPkIds()));
        }
        if (!parameter.isLookUp() && kd.bos.entity.EntityMetadataCache.getDataEntityType(billFormId).getProperty("org") != null) {
            kd.bos.permission.api.HasPermOrgResult perm = kd.bos.servicehelper.permission.PermissionServiceHelper.getAllPermOrgs(
                kd.bos.context.RequestContext.get().getCurrUserId(), "10", "fa", billFormId, "47156aff000000ac");
            if (!perm.hasAllOrgPerm()) {
                filters.add(new QFilter("org", "in", perm.getHasPermOrgs()));
            }
        }
        return filters;
    }

    private kd.bos.entity.list.QueryResult queryResult;

    /** The totals of the rows the list shows. */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    private kd.bos.filter.FilterContainer filterContainer;

    /**
     * Sets up the filter panel "filtercontainerap" with common columns on the fields (a column on base data
     * offers its records, the name shown, the id chosen, a combo column its items) and lets the plug-ins
     * change it; a list opened by link query keeps the ids in the page cache ("filtercontainerap_linkQueryPkIdCollection").
     */
    public void initFilterContainer(String... fieldNames) {
        filterContainer = new kd.bos.filter.FilterContainer("filtercontainerap", billFormId);
        if (getFormShowParameter() instanceof kd.bos.list.ListShowParameter) {
            List<Object> linked = new ArrayList<>();
            ((kd.bos.list.ListShowParameter) getFormShowParameter()).getLinkQueryPkIds().forEach(id -> linked.add(java.util.Map.of("pkId", id)));
            if (!linked.isEmpty()) {
                getPageCache().put(filterContainer.getKey() + "_linkQueryPkIdCollection", com.alibaba.fastjson.JSON.toJSONString(linked));
            }
        }
        for (String fieldName : fieldNames) {
            kd.bos.filter.CommonFilterColumn column = new kd.bos.filter.CommonFilterColumn(fieldName);
            int dot = fieldName.lastIndexOf('.');
            Object property = dot < 0 ? null : ListDataProvider.propertyAt(getModel().getDataEntityType(), fieldName.substring(0, dot));
            if (property instanceof kd.bos.entity.property.BasedataProp) {
                List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
                for (DynamicObject record : kd.bos.standin.Store.all(((kd.bos.entity.property.BasedataProp) property).getBaseEntityId())) {
                    items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(record.getString("name")),
                        String.valueOf(record.getPkValue())));
                }
                column.setComboItems(items);
            } else if (ListDataProvider.propertyAt(getModel().getDataEntityType(), fieldName) instanceof kd.bos.entity.property.ComboProp combo) {
                List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
                combo.getComboItems().forEach(item -> items.add(new kd.bos.form.field.ComboItem(item.getName(), item.getValue())));
                column.setComboItems(items);
            }
            filterContainer.getCommonFilterColumns().add(column);
        }
        addControl(filterContainer);
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(
            new kd.bos.form.events.FilterContainerInitEvent(filterContainer));
        fireListPlugins(plugin -> plugin.filterContainerInit(args));
    }

    /** Lets each list plug-in of the list hear the event, in the plug-ins' order. */
    public void fireListPlugins(java.util.function.Consumer<AbstractListPlugin> event) {
        getPlugins().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> event.accept((AbstractListPlugin) p));
    }

    public kd.bos.filter.FilterContainer getFilterContainer() {
        return filterContainer;
    }

    /**
     * The filters of the values chosen in the panel's columns: a date column (values "yyyy-MM-dd")
     * keeps the days from its first value to its last where it has two, any other column one of its values
     * (a column on the name or number of base data chooses among its ids).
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
                String field = column.getFieldName();
                int dot = field.lastIndexOf('.');
                if (dot > 0 && ListDataProvider.propertyAt(getModel().getDataEntityType(), field.substring(0, dot))
                    instanceof kd.bos.entity.property.BasedataProp) {
                    field = field.substring(0, dot) + ".id";
                }
                filters.add(new QFilter(field, "in", values));
            }
        }
        return filters;
    }

    /**
     * Runs the operation on the records of the rows selected in "billlistap", as the list's toolbar
     * does: the plug-ins hear beforeDoOperation with the selection and may cancel (null), then the
     * operation runs, they hear afterDoOperation and the list reloads.
     */
    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey) {
        kd.bos.form.operate.FormOperate operate = new kd.bos.form.operate.FormOperate(operateKey, this);
        kd.bos.form.events.BeforeDoOperationEventArgs before = new kd.bos.form.events.BeforeDoOperationEventArgs(operate);
        kd.bos.entity.datamodel.ListSelectedRowCollection selected = this.<kd.bos.list.BillList>getControl("billlistap").getSelectedRows();
        before.setListSelectedData(selected);
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                return null;
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        selected.forEach(row -> records.add(kd.bos.standin.Store.copy(kd.bos.standin.Store.get(billFormId, row.getPrimaryKeyValue()))));
        kd.bos.entity.operate.result.OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(
            operateKey, billFormId, records.toArray(new DynamicObject[0]), operate.getOption());
        kd.bos.form.events.AfterDoOperationEventArgs after = new kd.bos.form.events.AfterDoOperationEventArgs(operate, operateKey, result);
        getPlugins().forEach(p -> p.afterDoOperation(after));
        refresh();
        return result;
    }
}
