// Stand-in of the host platform: a shown form with its model, its parent, the lock state of its
// fields and the notifications it showed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormDataModel;

public class FormView implements IFormView {

    private final String formId;
    private final FormDataModel model;
    private final IFormView parentView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(String formId, FormDataModel model, IFormView parentView) {
        this.formId = formId;
        this.model = model;
        this.parentView = parentView;
        setFormShowParameter(formShowParameter);
    }

    public String getFormId() {
        return formId;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        model.addDataModelChangeListener(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The plug-ins initialize and register their listeners on the view as it now is. */
    public void registerPlugins() {
        EventObject event = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
    }

    /**
     * As the platform does for each request from the client, the form's plug-ins are made afresh:
     * new instances of the same classes take the old ones' place on the view and the model and
     * register anew; the old ones' listeners are dropped. State between requests lives in the page cache.
     */
    public void renewPlugins() {
        List<AbstractFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        old.forEach(model::removeDataModelChangeListener);
        controls.values().forEach(Control::dropListeners);
        old.forEach(plugin -> addPlugin(newPlugin(plugin.getClass().getName())));
        registerPlugins();
    }

    /** A new instance of the plug-in class, as the platform makes one by its name. */
    public static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plug-in of the same class as the one given, made afresh in the view that holds it: a callback's receiver. */
    public static AbstractFormPlugin renewed(AbstractFormPlugin plugin) {
        FormView view = (FormView) plugin.getView();
        view.renewPlugins();
        return view.plugins.stream().filter(p -> p.getClass() == plugin.getClass()).findFirst().orElseThrow();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), enable);
        }
    }

    /** Whether the field or control can be edited; everything can until a plug-in locks it. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), Boolean.TRUE);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    /** The notifications shown, oldest first. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Adds a control of the form; a key with no control added is a label. */
    public void addControl(Control control) {
        controls.put(control.getKey().toLowerCase(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> newControl(key));
    }

    private final List<Object[]> clientActions = new ArrayList<>();

    /** Sets up the filter panels the form holds. */
    public void initFilterContainers() {
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof kd.bos.filter.FilterContainer)
            .forEach(c -> ((kd.bos.filter.FilterContainer) c).init());
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type != kd.bos.form.IClientViewProxy.class) {
            throw new IllegalArgumentException(type.getName());
        }
        return type.cast((kd.bos.form.IClientViewProxy) (name, args) -> clientActions.add(new Object[] {name, args}));
    }

    /** The actions sent to the client, each its name and arguments. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /** Keeps the form asked to be shown; one shown in a container of this form opens there at once, under its page id. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
        if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            kd.bos.standin.Host.openInContainer(this, parameter);
        }
    }

    /** The forms asked to be shown, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private Object returnData;
    private boolean closed;

    /** Forgets the views opened: each test and the start begin anew. */
    public static void clearViews() {
        VIEWS.clear();
    }

    public void setFormShowParameter(FormShowParameter parameter) {
        formShowParameter = parameter;
        if (parameter.getFormId() == null) {
            parameter.setFormId(formId);
        }
        VIEWS.put(parameter.getPageId(), this);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return ofPage(pageId);
    }

    /** The view open under the page id, or null. */
    public static FormView ofPage(String pageId) {
        return VIEWS.get(pageId);
    }

    /** The control the metadata names for the key, else the edit of its field, else a label. */
    private Control newControl(String key) {
        String type = model.getDataEntityType().getControls().get(key.toLowerCase());
        try {
            if (type != null) {
                return (Control) Class.forName(type).getConstructor(String.class).newInstance(key);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Object property = model.getProperty(key);
        return property instanceof kd.bos.entity.property.MulBasedataProp ? new kd.bos.form.field.BasedataEdit(key)
            : property instanceof kd.bos.entity.property.EntryProp ? new kd.bos.form.control.EntryGrid(key)
            : property instanceof kd.bos.entity.property.OrgProp ? new kd.bos.form.field.OrgEdit(key)
            : property instanceof kd.bos.entity.property.BasedataProp ? new kd.bos.form.field.BasedataEdit(key) : new Label(key);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    /** The messages and confirms shown, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        confirms.add(listener);
    }

    /** The confirms not yet answered, oldest first. */
    public List<ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), show);
        }
    }

    /** Whether the field or control shows; everything does until a plug-in hides it. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), Boolean.TRUE);
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    /** The keys of the controls the plug-ins had shown again ("" for the whole form). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form; the plug-in that showed it hears of it with the data returned, then the page is released. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null) {
            renewed(callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.pageRelease(event));
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Runs the operation as the form's toolbar does: beforeDoOperation (which may cancel it; null
     * then), the operation on the form's record (save, submit, audit, unaudit, delete, or the one
     * the metadata names; others such as refresh only tell the plug-ins), afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                return null;
            }
        }
        OperationResult result = new OperationResult();
        if ("submit".equals(operateKey)) {
            mustInputErrors(model.getDataEntity(), result);
        }
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
        } else if (List.of("save", "submit", "audit", "unaudit", "unsubmit", "delete").contains(operateKey)
            || model.getDataEntityType().getOperations().containsKey(operateKey)) {
            result = OperationServiceHelper.executeOperate(operateKey, model.getDataEntityType().getName(),
                new DynamicObject[] {model.getDataEntity()}, operate.getOption());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The must-input fields left empty (a number at 0 counts as empty) and the must-input entries left without rows, in the record and its rows. */
    private static void mustInputErrors(DynamicObject record, OperationResult result) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : record.getDataEntityType().getProperties()) {
            Object value = record.get(p.getName());
            if (p instanceof kd.bos.entity.property.EntryProp) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = (kd.bos.dataentity.entity.DynamicObjectCollection) value;
                if (((kd.bos.entity.property.EntryProp) p).isEntryMustInput() && (rows == null || rows.isEmpty())) {
                    result.getAllErrorInfo().add(new kd.bos.entity.operate.result.OperateErrorInfo(record.getPkValue(),
                        String.format("%s 至少需要一行。", p.getName())));
                }
                if (rows != null) {
                    rows.forEach(row -> mustInputErrors(row, result));
                }
            } else if (((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).isMustInput()
                && (value == null || "".equals(value)
                    || value instanceof Number && new java.math.BigDecimal(value.toString()).signum() == 0)) {
                result.getAllErrorInfo().add(new kd.bos.entity.operate.result.OperateErrorInfo(record.getPkValue(),
                    String.format("%s 为必录项。", p.getName())));
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        setEnable(enable, keys);
    }
}
