// Stand-in of the host platform: a shown form with its model, its parent, the lock state of its
// fields and the notifications it showed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormDataModel;

public class FormView implements IFormView {

    private final String formId;
    private final FormDataModel model;
    private final IFormView parentView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();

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
}
