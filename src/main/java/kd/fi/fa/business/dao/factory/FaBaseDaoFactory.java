package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.FaBaseDao;

/**
 * Hands out the data access of a base data entity.
 */
public class FaBaseDaoFactory {

    public FaBaseDao getInstance(String entityName) {
        return new FaBaseDao(entityName);
    }
}
