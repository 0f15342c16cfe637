package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;

/**
 * Financial cards in the entity store. A card version is valid from its period ("period") until its
 * end period ("endperiod", 99999999999 for the current version).
 */
public class FaFinCardDaoImpl implements IFaFinCardDao {

    /** The end period of the current version of a financial card. */
    public static final long CURRENT_END_PERIOD = 99999999999L;

    @Override
    public void copyFinCards(Object periodId, Object depreUseId, Object[] realCardIds, IBizSetCardDataHandler handler,
        String[] selectFields, QFilter[] extraFilters) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("realcard", "in", realCardIds),
            new QFilter("depreuse", "=", depreUseId), new QFilter("endperiod", "=", CURRENT_END_PERIOD), new QFilter("bizperiod", "<=", periodId)));
        if (extraFilters != null) {
            filters.addAll(Arrays.asList(extraFilters));
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", String.join(",", selectFields),
            filters.toArray(new QFilter[0]));
        for (DynamicObject card : cards) {
            handler.handle(card);
        }
        SaveServiceHelper.save(cards);
    }
}
