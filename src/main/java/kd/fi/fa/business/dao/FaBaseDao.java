package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the records of one entity with all their fields.
 */
public class FaBaseDao {

    private final String entityName;

    public FaBaseDao(String entityName) {
        this.entityName = entityName;
    }

    /** The record with the id, or null. */
    public DynamicObject queryOne(Object pk) {
        DynamicObject[] found = query(new QFilter("id", "=", pk));
        return found.length == 0 ? null : found[0];
    }

    /** The records that all the filters hold for. */
    public DynamicObject[] query(QFilter... filters) {
        return BusinessDataServiceHelper.load(entityName, "*", filters);
    }
}
