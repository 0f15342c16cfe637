// Stand-in of the host platform: the saved filter schemes of forms ("bos_filterscheme" records with
// formid, isdefault and the serialized filter).
package kd.bos.servicehelper.filter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class FilterServiceHelper {

    public static FilterScheme getDefaultScheme(String formId) {
        List<DynamicObject> schemes = Store.load("bos_filterscheme",
            new QFilter[] {new QFilter("formid", "=", formId), new QFilter("isdefault", "=", Boolean.TRUE)});
        return schemes.isEmpty() ? null : new FilterScheme(schemes.get(0).getString("filter"));
    }

    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, String entityId) {
        String filter = scheme.getFilter();
        return filter == null || filter.isEmpty() ? null : QFilter.fromSerializedString(filter);
    }
}
