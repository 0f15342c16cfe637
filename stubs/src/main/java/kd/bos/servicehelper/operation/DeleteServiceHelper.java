// Stand-in of the host platform: deletes records from the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Store.load(entityName, filters)) {
            count += Store.delete(entityName, record.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static int delete(DynamicObjectType type, Object[] ids) {
        int count = 0;
        for (Object id : ids) {
            count += Store.delete(type.getName(), id) ? 1 : 0;
        }
        return count;
    }
}
