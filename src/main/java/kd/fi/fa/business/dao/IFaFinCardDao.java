package kd.fi.fa.business.dao;

import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

/**
 * Reads and writes financial cards.
 */
public interface IFaFinCardDao {

    /**
     * Hands the current financial cards of the real cards in the depreciation use (those valid in
     * the period, narrowed by the extra filters where given) to the handler and saves the fields
     * selected.
     */
    void copyFinCards(Object periodId, Object depreUseId, Object[] realCardIds, IBizSetCardDataHandler handler,
        String[] selectFields, QFilter[] extraFilters);
}
