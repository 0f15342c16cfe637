// Stand-in of the host platform: an entry (rows) of an entity, with the type of its rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private DynamicObjectType itemType;

    private boolean entryMustInput;

    /** Whether a submitted record must hold at least one row of the entry. */
    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(Boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
