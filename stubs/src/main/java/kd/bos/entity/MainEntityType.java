// Stand-in of the host platform: the type of a form, bill or base data entity, read from its
// metadata JSON; the alias is the table that raw SQL reads.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String alias;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    private final java.util.Map<String, String> controls = new java.util.HashMap<>();
    private final java.util.Map<String, String> operations = new java.util.HashMap<>();

    /** Control key to the stand-in control class the form shows for it (metadata "controls"). */
    public java.util.Map<String, String> getControls() {
        return controls;
    }

    /** Operation key to the operation plug-in class that runs it (metadata "operations"). */
    public java.util.Map<String, String> getOperations() {
        return operations;
    }

    private final java.util.List<String> plugins = new java.util.ArrayList<>();

    /** The plug-in classes of the form, which the host runs when the form is shown (metadata "plugins"). */
    public java.util.List<String> getPlugins() {
        return plugins;
    }

    private final java.util.Map<String, String> listColumns = new java.util.LinkedHashMap<>();

    /** Field (a property path) to the summary ("1" totals it) of each column its list shows (metadata "listcolumns"). */
    public java.util.Map<String, String> getListColumns() {
        return listColumns;
    }
}
