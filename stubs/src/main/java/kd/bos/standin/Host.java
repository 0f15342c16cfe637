// Stand-in of the host platform: the driver that does what the platform's runtime and its user do.
// It opens a form with its plug-ins and runs the lifecycle, and sets fields as a user would; the
// tests and the start read back the model, the lock state and the notifications from the view.
package kd.bos.standin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public final class Host {

    private Host() {
    }

    /** Empties the store: each test and the start begin on their own records. */
    public static void reset() {
        Store.reset();
        DB.reset();
        FormView.clearViews();
    }

    /** The user who works from now on, in the org. */
    public static void login(long userId, String userName, long orgId) {
        RequestContext.set(userId, userName, orgId);
    }

    /** Opens a new form of the metadata formId under parentView (or none) and runs the lifecycle. */
    public static FormView openForm(String formId, IFormView parentView, AbstractFormPlugin... plugins) {
        FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(formId));
        return open(new FormView(formId, model, parentView), model, plugins);
    }

    /** Opens the list of the entity, with a tree view "treeview" on its left, and loads its rows. */
    public static ListView openList(String entity, AbstractFormPlugin... plugins) {
        FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(entity));
        ListView view = new ListView(entity, model);
        view.addControl(new TreeView("treeview"));
        open(view, model, plugins);
        view.refresh();
        return view;
    }

    /** A user action reaches the form's plug-ins made afresh, as each request from the client does. */
    private static <V extends IFormView> V act(V view) {
        ((FormView) view).renewPlugins();
        return view;
    }

    private static <V extends FormView> V open(V view, FormDataModel model, AbstractFormPlugin... plugins) {
        return open(view, model, () -> { }, plugins);
    }

    /** Opens the view; beforeBind runs after the data is made or loaded, before the plug-ins bind it. */
    private static <V extends FormView> V open(V view, FormDataModel model, Runnable beforeBind, AbstractFormPlugin... plugins) {
        for (AbstractFormPlugin plugin : plugins) {
            view.addPlugin(plugin);
        }
        EventObject event = new EventObject(view);
        view.registerPlugins();
        FormShowParameter parameter = view.getFormShowParameter();
        DynamicObject record = parameter.getPkId() == null ? null
            : Store.get(model.getDataEntityType().getName(), parameter.getPkId());
        if (record != null) {
            model.load(Store.copy(record));
        } else {
            kd.bos.entity.datamodel.events.BizDataEventArgs biz = new kd.bos.entity.datamodel.events.BizDataEventArgs();
            view.getPlugins().forEach(p -> p.createNewData(biz));
            model.beginInit();
            model.createNewData();
            model.endInit();
            if (biz.isFireAfterCreateNewData()) {
                view.getPlugins().forEach(p -> p.afterCreateNewData(event));
            }
        }
        beforeBind.run();
        view.getPlugins().forEach(p -> p.beforeBindData(event));
        view.getPlugins().forEach(p -> p.afterBindData(event));
        view.initFilterContainers();
        return view;
    }

    /** A tick of the client while the progress bar of the form runs; answers the progress shown. */
    public static int tick(FormView view, String progressBarKey) {
        return act(view).<kd.bos.form.control.ProgressBar>getControl(progressBarKey).tick();
    }

    /** The user clicks the link in the field's cell of the entry's row. */
    public static void clickLink(FormView view, String entryKey, String fieldKey, int row) {
        act(view).<kd.bos.form.control.EntryGrid>getControl(entryKey).hyperLinkClick(fieldKey, row);
    }

    /** The user double-clicks the field's cell of the entry's row. */
    public static void doubleClickCell(FormView view, String entryKey, String fieldKey, int row) {
        act(view).<kd.bos.form.control.EntryGrid>getControl(entryKey).cellDoubleClick(fieldKey, row);
    }

    /** The client sends the form an event, such as a shortcut key. */
    public static void customEvent(FormView view, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(view, eventName, eventArgs);
        act(view).getPlugins().forEach(p -> p.customEvent(e));
    }

    /** The user searches in the form's filter panel with the chosen values and the scheme's conditions. */
    public static void search(FormView view, String containerKey, Map<String, List<Map<String, List<Object>>>> values,
            List<kd.bos.orm.query.QFilter> schemeFilters) {
        act(view).<kd.bos.filter.FilterContainer>getControl(containerKey).search(values, schemeFilters);
    }

    /** The user opens the picker of a field in the form's filter panel; answers the conditions it offers under. */
    public static List<kd.bos.orm.query.QFilter> openFilterF7(FormView view, String containerKey, String fieldName) {
        return act(view).<kd.bos.filter.FilterContainer>getControl(containerKey).beforeF7Select(fieldName);
    }

    /** The user enters a value into a field. */
    public static void setValue(IFormView view, String key, Object value) {
        act(view).getModel().setValue(key, value);
    }

    /** The user clicks a control (a button, a label) of the form. */
    public static void click(FormView view, String key) {
        act(view).<Control>getControl(key).click();
    }

    /** The user clicks the node with the id in the tree view of the form. */
    public static void clickTreeNode(FormView view, String treeKey, String nodeId) {
        act(view).<TreeView>getControl(treeKey).clickNode(nodeId);
    }

    /** Runs an import step of a row; a business error cancels the row with its message, as the platform does. */
    private static void failRowOnBizError(BeforeImportDataEventArgs row, Runnable step) {
        try {
            step.run();
        } catch (kd.bos.exception.KDBizException ex) {
            row.setCancel(true);
            row.addCancelMessage(0, 0, ex.getMessage());
        }
    }

    /** The user imports the rows into the form's entity; answers the cancelled rows with their messages. */
    public static Map<Integer, String> importData(FormView view, List<Map<String, Object>> rows) {
        InitImportDataEventArgs e = new InitImportDataEventArgs(view, rows);
        act(view).getPlugins().forEach(p -> p.initImportData(e));
        Map<Integer, String> cancelled = e.getCancelMessages();
        FormDataModel model = (FormDataModel) view.getModel();
        for (int i = 0; i < rows.size(); i++) {
            if (cancelled.containsKey(i)) {
                continue;
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, rows.get(i));
            model.beginInit();
            model.createNewData();
            model.endInit();
            failRowOnBizError(before, () -> view.getPlugins().forEach(p -> p.beforeImportData(before)));
            ImportDataEventArgs after = new ImportDataEventArgs(view, rows.get(i));
            if (!before.isCancel()) {
                model.beginInit();
                rows.get(i).forEach((key, value) -> importValue(model.getDataEntity(), key, value));
                model.endInit();
                failRowOnBizError(after, () -> view.getPlugins().forEach(p -> p.afterImportData(after)));
            }
            BeforeImportDataEventArgs result = before.isCancel() ? before : after;
            if (result.isCancel()) {
                cancelled.put(i, result.getCancelMessages().values().stream().flatMap(List::stream)
                    .collect(java.util.stream.Collectors.joining("; ")));
            } else {
                Store.save(model.getDataEntity());
            }
        }
        return cancelled;
    }

    /**
     * Puts one imported value into the record: a basedata field given as a map is found by the map's
     * "importprop" key (the number by default), an entry given as a list of maps gets one row each;
     * keys that are no property of the record are left out.
     */
    private static void importValue(DynamicObject record, String key, Object value) {
        IDataEntityProperty property = record.getDataEntityType().getProperty(key);
        if (property instanceof EntryProp && value instanceof List) {
            for (Object row : (List<?>) value) {
                DynamicObject entryRow = ((EntryProp) property).getItemType().createInstance();
                ((Map<?, ?>) row).forEach((k, v) -> importValue(entryRow, (String) k, v));
                record.getDynamicObjectCollection(key).add(entryRow);
            }
        } else if (property instanceof BasedataProp && value instanceof Map) {
            Map<?, ?> reference = (Map<?, ?>) value;
            String importProp = (String) ((Map<String, Object>) reference).getOrDefault("importprop", "number");
            List<DynamicObject> found = Store.load(((BasedataProp) property).getBaseEntityId(),
                new QFilter[] {new QFilter(importProp, "=", reference.get(importProp))});
            record.set(key, found.isEmpty() ? null : found.get(0));
        } else if (property != null) {
            record.set(key, value);
        }
    }

    /**
     * Opens the form the parameter names (with a pkId it shows that stored record of the form's
     * entity) under parentView, as the host does for showForm.
     */
    public static FormView openForm(FormShowParameter parameter, IFormView parentView, AbstractFormPlugin... plugins) {
        kd.bos.entity.MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        FormDataModel model = parameter instanceof kd.bos.bill.BillShowParameter ? new kd.bos.mvc.bill.BillModel(type)
            : new FormDataModel(type);
        FormView view = new FormView(parameter.getFormId(), model, parentView);
        view.setFormShowParameter(parameter);
        return open(view, model, plugins);
    }

    /** Opens the form that the view shows in one of its containers, with the plug-ins its metadata names. */
    public static FormView openInContainer(FormView parentView, FormShowParameter parameter) {
        return openForm(parameter, parentView, EntityMetadataCache.getDataEntityType(parameter.getFormId()).getPlugins()
            .stream().map(FormView::newPlugin).toArray(AbstractFormPlugin[]::new));
    }

    /** The user clicks the item of the toolbar (or bar item) control. */
    public static void clickItem(FormView view, String controlKey, String itemKey) {
        act(view).getControl(controlKey).itemClick(itemKey);
    }

    /** The user runs the operation of the form (its toolbar button); null when a plug-in cancelled it. */
    public static OperationResult operate(FormView view, String operateKey) {
        return act(view).invokeOperation(operateKey);
    }

    /** The user answers the oldest open confirm of the form with the button. */
    public static void answerConfirm(FormView view, MessageBoxResult result) {
        ConfirmCallBackListener listener = view.getConfirms().remove(0);
        FormView.renewed(listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), result));
    }

    /** A form the view showed (not opened here) closes with the data; its close callback hears of it. */
    public static void closeShown(FormView view, FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        FormView.renewed(callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
    }

    /**
     * The user opens the picker of the base data field (row -1 for a header field): the listeners
     * of its edit restrict it; answers the list parameter, or null when a listener cancelled.
     */
    public static ListShowParameter openF7(FormView view, String fieldKey, int row) {
        ListShowParameter parameter = new ListShowParameter();
        Object property = view.getModel().getProperty(fieldKey);
        if (property instanceof kd.bos.entity.property.MulBasedataProp) {
            property = ((kd.bos.entity.property.MulBasedataProp) property).getItemType().getProperty("fbasedataid");
        }
        if (property instanceof BasedataProp) {
            parameter.setBillFormId(((BasedataProp) property).getBaseEntityId());
            parameter.setFormId("bos_listf7");
        }
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(view.getControl(fieldKey), parameter, row);
        BasedataEdit edit = act(view).getControl(fieldKey);
        if (!edit.fireBeforeF7Select(evt)) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        return parameter;
    }

    /** The records the picker offers: those of its entity that all its filters hold for. */
    public static List<DynamicObject> choices(ListShowParameter parameter) {
        return Store.load(parameter.getBillFormId(),
            parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
    }

    /** The user deletes the rows of the entry (a sub-entry's under the current row of its entry). */
    public static void deleteEntryRows(FormView view, String entryKey, int... rows) {
        FormDataModel model = (FormDataModel) view.getModel();
        kd.bos.entity.property.EntryProp entry = model.entryProp(entryKey);
        act(view).getPlugins().forEach(p -> p.beforeDeleteRow(new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(entry, rows)));
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            model.deleteEntryRow(entryKey, sorted[i]);
        }
        view.getPlugins().forEach(p -> p.afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(entry)));
    }

    /**
     * Opens the list of the entity as the parameter asks (its custom parameters), with a filter panel
     * whose common columns are on the fields (set up before the list binds its data), and loads the rows
     * that the panel and the plug-ins keep.
     */
    public static ListView openList(String entity, FormShowParameter parameter, List<String> filterFields,
        AbstractFormPlugin... plugins) {
        FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(entity));
        ListView view = new ListView(entity, model);
        view.setFormShowParameter(parameter);
        open(view, model, () -> view.initFilterContainer(filterFields.toArray(new String[0])), plugins);
        view.refresh();
        return view;
    }

    /** The user chooses the values of the filter panel's columns and searches; the list binds again. */
    public static void searchList(ListView view, Map<String, List<Object>> chosen) {
        for (kd.bos.filter.FilterColumn column : view.getFilterContainer().getCommonFilterColumns()) {
            if (chosen.containsKey(column.getFieldName())) {
                ((kd.bos.filter.CommonFilterColumn) column).setDefaultValues(new java.util.ArrayList<>(chosen.get(column.getFieldName())));
            }
        }
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(chosen);
        act(view).fireListPlugins(p -> p.filterContainerSearchClick(args));
        view.bindAgain();
    }

    /** The user opens the picker of a filter panel field ("org.id"): the records of its base data the plug-ins keep. */
    public static List<DynamicObject> openFilterF7(ListView view, String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(fieldName);
        act(view).fireListPlugins(p -> p.filterContainerBeforeF7Select(e));
        BasedataProp field = (BasedataProp) view.getModel().getProperty(fieldName.split("\\.")[0]);
        return Store.load(field.getBaseEntityId(), e.getQfilters().toArray(new QFilter[0]));
    }

    /**
     * The picker of the parameter opens from the parent form, which shows it, with the plug-ins: a list of
     * its entity in the picker form (controls from the form's metadata), showing the rows its list filters
     * and the plug-ins' filters keep.
     */
    public static ListView openPicker(FormView parent, ListShowParameter parameter, AbstractFormPlugin... plugins) {
        parent.showForm(parameter);
        parameter.setLookUp(true);
        FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
        ListView view = new ListView(parameter.getBillFormId(), model);
        view.setFormShowParameter(parameter);
        open(view, model, plugins);
        view.refresh();
        return view;
    }

    /**
     * The user selects the rows (id and number pairs) in the picker's list "billlistap" and clicks the
     * button; unless a plug-in cancels the click, the picker closes and hands the rows to the close
     * callback of the form that showed it. Answers whether it closed.
     */
    public static boolean pick(FormView picker, String buttonKey, Object... idsAndNumbers) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = select(picker, idsAndNumbers);
        return picker.<Control>getControl(buttonKey).click() && closeWith(picker, rows);
    }

    /**
     * The user double-clicks the row (0-based) of the picker's list: its list plug-ins hear it with that row
     * selected and, unless one cancels, the picker closes with the row, as a pick does. Answers whether it closed.
     */
    public static boolean doubleClickRow(ListView picker, int row) {
        DynamicObject shown = picker.getRows().get(row);
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = select(picker, shown.get("id"), shown.getString("number"));
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(picker.getControl("billlistap"));
        picker.fireListPlugins(p -> p.listRowDoubleClick(e));
        return !e.isCancel() && closeWith(picker, rows);
    }

    /** The user selects the rows (id and number pairs) in the picker's list "billlistap". */
    private static kd.bos.entity.datamodel.ListSelectedRowCollection select(FormView picker, Object... idsAndNumbers) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (int i = 0; i < idsAndNumbers.length; i += 2) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(idsAndNumbers[i], (String) idsAndNumbers[i + 1]));
        }
        act(picker).<kd.bos.list.BillList>getControl("billlistap").setSelectedRows(rows);
        return rows;
    }

    /** The picker closes with the rows: the close callback of the form that showed it hears of them. */
    private static boolean closeWith(FormView picker, kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        picker.returnDataToParent(rows);
        picker.close();
        return true;
    }

    /**
     * The user enters the condition (a field, a compare operator of QFilter, a value) in the picker's filter
     * grid "ffiltergrid" and clicks "querybtn". Answers the rows shown.
     */
    public static List<DynamicObject> filterPicker(ListView picker, String fieldName, String compare, Object value) {
        act(picker).<kd.bos.form.control.FilterGrid>getControl("ffiltergrid").getFilterGridState().getFilterCondition()
            .add(fieldName, compare, value);
        picker.<Control>getControl("querybtn").click();
        return picker.getRows();
    }

    /** The user taps the row (0-based) of the card entry of the mobile form. */
    public static void clickRow(FormView view, String entryKey, int row) {
        act(view).<kd.bos.form.cardentry.CardEntry>getControl(entryKey).clickRow(view.getModel(), row);
    }

    /**
     * The user clicks the link of the field's cell (its list key) in the row (0-based) of the list; the
     * row is known by its record's id and, where the list shows entry fields, its entry row's id.
     * Answers whether a plug-in took the click over.
     */
    public static boolean clickListLink(ListView view, String fieldKey, int row) {
        DynamicObject shown = view.getRows().get(row);
        kd.bos.entity.datamodel.ListSelectedRow selected = new kd.bos.entity.datamodel.ListSelectedRow(shown.get("id"));
        shown.values().keySet().stream().filter(k -> k.endsWith(".id")
            && view.getModel().getDataEntityType().getProperty(k.substring(0, k.length() - 3)) instanceof EntryProp).findFirst()
            .ifPresent(k -> selected.setEntryPrimaryKeyValue(shown.get(k)));
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
            new kd.bos.form.events.BillListHyperLinkClickEvent(view, fieldKey, selected));
        act(view).fireListPlugins(p -> p.billListHyperLinkClick(args));
        return args.isCancel();
    }

    /** The user exports the list: the records of its rows, as its plug-ins leave them after the query. */
    public static DynamicObject[] exportList(ListView view) {
        java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
        view.getRows().forEach(row -> ids.add(row.get("id")));
        DynamicObject[] values = ids.stream().map(id -> Store.copy(Store.get(view.getBillFormId(), id))).toArray(DynamicObject[]::new);
        kd.bos.form.events.AfterQueryOfExportEvent e = new kd.bos.form.events.AfterQueryOfExportEvent(view, values);
        act(view).fireListPlugins(p -> p.afterQueryOfExport(e));
        return values;
    }

    /** The user closes the form: the form that showed it hears of it, and the page is released. */
    public static void close(FormView view) {
        act(view).close();
    }
}
