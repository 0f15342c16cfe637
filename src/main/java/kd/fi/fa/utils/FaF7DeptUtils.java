package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/**
 * Narrows department pickers to what the org may use.
 */
public class FaF7DeptUtils {

    /** Without department sharing and with an asset org set, only the org's enabled departments are offered. */
    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {
        if (org == null || assetUnit == null || FaAssetUnitAndUseDeptUnits.checkDepartSharing(org)) {
            return;
        }
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        param.getListFilterParameter().getQFilters()
            .add(new QFilter("id", "in", FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(org.getLong("id"))));
    }
}
