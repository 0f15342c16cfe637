package kd.fi.fa.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;

public class FaFormUtils {

    /**
     * The org choices of a list's filter panel as JSON, under the org field's key: the orgs with an
     * enabled book that the user may see in the list's form.
     */
    public static String linkOrgContainerInit(IPageCache pageCache, IFormView view, String orgField) throws IOException {
        Map<String, Object> link = new HashMap<>();
        link.put(orgField, FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(view.getPageId(), view instanceof IListView
            ? ((IListView) view).getBillFormId() : view.getFormShowParameter().getFormId()));
        return JSONUtils.toString(link);
    }

    /** The id of the org in the model's "org" field, or 0 where there is none. */
    public static long getCardOrg(IDataModel model) {
        Object org = model.getValue("org");
        return org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : 0L;
    }
}
