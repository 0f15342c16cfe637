package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

public class FaPermissionUtils {

    /**
     * The orgs that keep an enabled asset book (one with a current period) and in which the current user
     * holds the permission of the form, in the order their books were made.
     */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String formId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "org,curperiod", null)) {
            if (book.getLong("curperiod") != 0L) {
                orgIds.add(book.getLong("org"));
            }
        }
        return permitted(formId, orgIds);
    }

    /** Those of the orgs in which the current user holds the form's permission, as getPermissionLeafOrgIdsV2 reads it. */
    private static List<Long> permitted(String formId, Set<Long> orgIds) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", "fa", formId, ORG_PERM_ITEM);
        List<Long> permitted = new ArrayList<>(orgIds);
        if (!perm.hasAllOrgPerm()) {
            permitted.retainAll(perm.getHasPermOrgs());
        }
        return permitted;
    }

    /** Permission item of the asset pages' org checks. */
    public static final String ORG_PERM_ITEM = "47156aff000000ac";

    /** The leaf asset orgs in which the current user holds the entity's permission. */
    public static List<Long> getNewPermissionLeafAssetOrgV2(String pageId, String entityNum) {
        return getPermissionLeafOrgIdsV2(pageId, entityNum, ORG_PERM_ITEM, "09");
    }

    /**
     * The leaf orgs (those no other org sits under) in which the current user holds the permission item
     * of the entity, in the store's order.
     */
    public static List<Long> getPermissionLeafOrgIdsV2(String pageId, String entityNum, String permItemId, String viewType) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), viewType, "fa", entityNum,
            permItemId);
        Set<Long> parents = new HashSet<>();
        List<Long> orgIds = new ArrayList<>();
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,parent", null);
        orgs.forEach(org -> parents.add(org.getLong("parent")));
        for (DynamicObject org : orgs) {
            long orgId = org.getLong("id");
            if (!parents.contains(orgId) && (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgId))) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** The same orgs as options of a combo: the org's name shown, its id as the value. */
    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombosV2(String pageId, String formId) {
        return combos("bos_org", getAllEnableBookAndPermissionOrgsV2(pageId, formId));
    }

    /** The orgs that keep an asset book, enabled or not, and in which the user holds the form's permission, as options of a combo. */
    public static List<ComboItem> getAllBookAndPermissionOrgsCombosV2(String pageId, String formId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        QueryServiceHelper.query("fa_assetbook", "org", null).forEach(book -> orgIds.add(book.getLong("org")));
        return combos("bos_org", permitted(formId, orgIds));
    }

    /** The leaf orgs (those no other org sits under) among the orgs, as options of a combo. */
    public static List<ComboItem> getLeafOrgCombos(List<Long> orgIds) {
        Set<Long> parents = new HashSet<>();
        QueryServiceHelper.query("bos_org", "parent", null).forEach(org -> parents.add(org.getLong("parent")));
        List<Long> leaves = new ArrayList<>(orgIds);
        leaves.removeAll(parents);
        return combos("bos_org", leaves);
    }

    /** The depreciation uses as options of a combo. */
    public static List<ComboItem> getDepreuses(List<Long> depreuseIds) {
        return combos("fa_depreuse", depreuseIds);
    }

    private static List<ComboItem> combos(String entity, List<Long> ids) {
        List<ComboItem> items = new ArrayList<>(ids.size());
        for (DynamicObject record : QueryServiceHelper.query(entity, "id,name", new QFilter[] {new QFilter("id", "in", ids)})) {
            items.add(new ComboItem(new LocaleString(record.getString("name")), record.getString("id")));
        }
        return items;
    }
}
