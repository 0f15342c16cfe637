// Stand-in of the host platform: a field that refers to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.Store;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** The referenced record for an id: the stored one, or a bare record holding only the id. */
    public DynamicObject resolve(Object id) {
        if (id instanceof Number && ((Number) id).longValue() == 0L) {
            return null;
        }
        DynamicObject stored = Store.get(baseEntityId, id);
        if (stored != null) {
            return stored;
        }
        DynamicObject bare = new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntityId));
        bare.setPkValue(id);
        return bare;
    }
}
