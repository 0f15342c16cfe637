/*
 * Builds one FaFinCardDaoImpl when the class loads and returns that same instance from every
 * getInstance call.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoImpl;

public class FaFinCardDaoFactory {

    private static final IFaFinCardDao INSTANCE = new FaFinCardDaoImpl();

    public static IFaFinCardDao getInstance() {
        return INSTANCE;
    }
}
