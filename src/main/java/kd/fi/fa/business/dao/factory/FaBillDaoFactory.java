package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.FaBaseDao;

/**
 * Hands out the data access of a bill entity.
 */
public class FaBillDaoFactory {

    public static FaBaseDao getInstance(String entityName) {
        return new FaBaseDao(entityName);
    }
}
