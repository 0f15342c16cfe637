package kd.fi.fa.inventory.mobile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared steps of the mobile inventory pages.
 */
public class FaInventMobUtil {

    /** The inventory records of the ids, with their scheme entry and task ids. */
    public static DynamicObjectCollection queryInventRecord(List<Long> recordIds) {
        return QueryServiceHelper.query("fa_inventory_record", "id,inventschemeentry.id,inventorytask.id",
            new QFilter[] {new QFilter("id", "in", recordIds)});
    }

    /**
     * Opens the mobile form of a record as a floating form; the values given (not null) go along
     * as custom parameters, the close callback is registered when given.
     */
    public static void showBillForm(IFormView view, String formId, String recordId, String schemeId,
        String schemeName, String detailReason, Object realCardId, CloseCallBack closeCallBack) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        putIfGiven(showParameter, "schemeid", schemeId);
        putIfGiven(showParameter, "schemename", schemeName);
        putIfGiven(showParameter, "detailreason", detailReason);
        putIfGiven(showParameter, "realcardid", realCardId);
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(showParameter);
    }

    private static void putIfGiven(MobileFormShowParameter showParameter, String key, Object value) {
        if (value != null) {
            showParameter.setCustomParam(key, value);
        }
    }
}
