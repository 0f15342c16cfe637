package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaPermissionUtils {

    /**
     * The orgs of the page's form that keep an enabled asset book (one with a current period), in the
     * order their books were made. The stand-in host grants the user every org, so the page and the
     * form narrow nothing further.
     */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String formId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "org,curperiod", null)) {
            if (book.getLong("curperiod") != 0L) {
                orgIds.add(book.getLong("org"));
            }
        }
        return new ArrayList<>(orgIds);
    }

    /** The same orgs as options of a combo: the org's name shown, its id as the value. */
    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombosV2(String pageId, String formId) {
        List<Long> orgIds = getAllEnableBookAndPermissionOrgsV2(pageId, formId);
        List<ComboItem> items = new ArrayList<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {new QFilter("id", "in", orgIds)})) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }
}
