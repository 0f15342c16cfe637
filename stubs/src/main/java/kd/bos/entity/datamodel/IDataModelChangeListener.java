// Stand-in of the host platform: what hears a data model's field changes.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    default void propertyChanged(PropertyChangedArgs e) {
    }

    /** The model made a new data entity (outside its own initialization). */
    default void afterCreateNewData(java.util.EventObject e) {
    }
}
