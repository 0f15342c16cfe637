// Stand-in of the host platform: the driver that does what the platform's runtime and its user do.
// It opens a form with its plug-ins and runs the lifecycle, and sets fields as a user would; the
// tests and the start read back the model, the lock state and the notifications from the view.
package kd.bos.standin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListView;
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

    private static <V extends FormView> V open(V view, FormDataModel model, AbstractFormPlugin... plugins) {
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

    /** The user clicks a control (a button, a label) of the form. */
    public static void click(FormView view, String key) {
        view.<Control>getControl(key).click();
    }

    /** The user clicks the node with the id in the tree view of the form. */
    public static void clickTreeNode(FormView view, String treeKey, String nodeId) {
        view.<TreeView>getControl(treeKey).clickNode(nodeId);
    }

    /** The user imports the rows into the form's entity; answers the cancelled rows with their messages. */
    public static Map<Integer, String> importData(FormView view, List<Map<String, Object>> rows) {
        InitImportDataEventArgs e = new InitImportDataEventArgs(view, rows);
        view.getPlugins().forEach(p -> p.initImportData(e));
        return e.getCancelMessages();
    }
}
