package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/**
 * Narrows department pickers to what the org may use.
 */
public class FaF7DeptUtils {

    /** With an asset org chosen on the model, offers only the accounting orgs that asset org hands its business to. */
    public static void orgDelegateAssetUnit(BeforeF7SelectEvent evt, IDataModel model) {
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        if (assetUnit == null) {
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(new QFilter("id", "in", OrgUnitServiceHelper.getFromOrgs("09", assetUnit.getLong("id"), "10", true)));
    }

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
