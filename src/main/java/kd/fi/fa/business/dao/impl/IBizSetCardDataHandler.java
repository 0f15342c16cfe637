package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sets the business data on a financial card before the card is saved.
 */
@FunctionalInterface
public interface IBizSetCardDataHandler {

    void handle(DynamicObject card);
}
