// Stand-in of the host platform: a shown form with its model, its parent, the lock state of its
// fields and the notifications it showed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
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
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> new Label(key));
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
        };
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** The forms asked to be shown, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
