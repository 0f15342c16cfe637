// Stand-in of the host platform: the driver that does what the platform's runtime and its user do.
// It opens a form with its plug-ins and runs the lifecycle, and sets fields as a user would; the
// tests and the start read back the model, the lock state and the notifications from the view.
package kd.bos.standin;

import java.util.EventObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public final class Host {

    private Host() {
    }

    /** Empties the store: each test and the start begin on their own records. */
    public static void reset() {
        Store.reset();
    }

    /** Opens a new form of the metadata formId under parentView (or none) and runs the lifecycle. */
    public static FormView openForm(String formId, IFormView parentView, AbstractFormPlugin... plugins) {
        FormDataModel model = new FormDataModel(EntityMetadataCache.getDataEntityType(formId));
        FormView view = new FormView(formId, model, parentView);
        for (AbstractFormPlugin plugin : plugins) {
            view.addPlugin(plugin);
        }
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(p -> p.registerListener(event));
        model.beginInit();
        model.createNewData();
        model.endInit();
        view.getPlugins().forEach(p -> p.afterCreateNewData(event));
        view.getPlugins().forEach(p -> p.beforeBindData(event));
        view.getPlugins().forEach(p -> p.afterBindData(event));
        return view;
    }

    /** The user enters a value into a field. */
    public static void setValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }
}
