// Stand-in of the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {

    DynamicObjectType getParent();

    Class<?> getPropertyType();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
