// Stand-in of the host platform: loads records of the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The stored records of the type with the primary keys; keys of no record are left out. */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return load(type.getName(), "*", new QFilter[] {new QFilter("id", "in", java.util.Arrays.asList(pks))});
    }

    /** The records that the filters hold for, in the order given ("number desc"), or as stored. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        java.util.List<DynamicObject> records = Store.load(entityName, filters);
        Store.sort(records, orderBy);
        return records.toArray(new DynamicObject[0]);
    }

    /** The records matching the filters, by id. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> byId = new java.util.LinkedHashMap<>();
        Store.load(entityName, filters).forEach(r -> byId.put(r.getPkValue(), r));
        return byId;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Store.create(entityName);
    }

    /** The stored record of the id; the stand-in has no cache apart from the store. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        DynamicObject stored = Store.get(entityName, pk);
        return stored == null ? null : Store.copy(stored);
    }

    /** The stored record of the id; the properties to read are all read. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    /** The first record matching the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "*", filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }
}
