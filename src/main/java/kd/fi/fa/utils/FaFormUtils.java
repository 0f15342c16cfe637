package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class FaFormUtils {

    /** The id of the org in the model's "org" field, or 0 where there is none. */
    public static long getCardOrg(IDataModel model) {
        Object org = model.getValue("org");
        return org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : 0L;
    }
}
