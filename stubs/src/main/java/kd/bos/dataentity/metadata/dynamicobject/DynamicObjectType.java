// Stand-in of the host platform: an entity (or entry row) type, a name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IMetadata {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity's name. */
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /** The property of this type, or of an entry (or sub-entry) below it. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty own = getProperty(name);
        if (own != null) {
            return own;
        }
        for (Object p : properties) {
            if (p instanceof EntryProp) {
                DynamicProperty inner = ((EntryProp) p).getItemType().findProperty(name);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Adds a property with its default value at run time; a name already there keeps its property. */
    public DynamicProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean isDbIgnore) {
        DynamicProperty existing = getProperty(name);
        if (existing != null) {
            return existing;
        }
        DynamicProperty property = new DynamicProperty(name) {
            @Override
            public Object getDefaultValue() {
                return defaultValue;
            }
        };
        addProperty(property);
        return property;
    }
}
