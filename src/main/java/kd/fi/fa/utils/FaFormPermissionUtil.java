package kd.fi.fa.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;

public class FaFormPermissionUtil {

    /** Page-cache key of the orgs the user may see in the list, kept when its filter panel is set up. */
    public static final String PERM_ORG_IDS = "permOrgIds";

    /** Keeps in the page cache, in one step, the orgs with an enabled book that the user may see in the list's bill. */
    public static void filterContainerInitV2(FilterContainerInitArgs args, IPageCache pageCache, String pageId) {
        String billFormId = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getBillFormId();
        List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(pageId, billFormId);
        pageCache.put(PERM_ORG_IDS, SerializationUtils.toJsonString(orgIds));
    }

    /**
     * Remembers the org the user searched by ("org" in the page cache, with the "isClickOrg" flag so the
     * panel's set-up keeps it); a search without an org stands for all the orgs the user may see.
     */
    public static void filterContainerSearchClick(FilterContainerSearchClickArgs args, IPageCache pageCache) {
        List<Object> orgs = args.getFilterValue("org.id");
        if (orgs == null || orgs.isEmpty()) {
            List<?> permitted = SerializationUtils.fromJsonString(pageCache.get(PERM_ORG_IDS), List.class);
            orgs = permitted == null ? List.of() : List.copyOf(permitted);
        }
        pageCache.put("org", orgs.stream().map(String::valueOf).collect(Collectors.joining(",")));
        pageCache.put("isClickOrg", "true");
    }

    /** Offers, in the org pickers of a list's filter panel, only the orgs with an enabled book the user may see. */
    public static void filterContainerBeforeF7SelectV2(BeforeFilterF7SelectEvent e, String pageId, String entityNum) {
        if (e.getFieldName().startsWith("org")) {
            e.getQfilters().add(new QFilter("id", "in", FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(pageId, entityNum)));
        }
    }

    /** Offers, in the asset org picker, only the leaf asset orgs where the user holds the entity's permission. */
    public static void beforeAssetUnitSelectV2(String pageId, BeforeF7SelectEvent evt, String entityNum) {
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(new QFilter("id", "in", FaPermissionUtils.getNewPermissionLeafAssetOrgV2(pageId, entityNum)));
    }

    /** Offers, in the org picker of the view, only the leaf orgs where the user holds the entity's permission. */
    public static void beforeOrgSelect_newPermissionLeafOrgV2(IFormView view, BeforeF7SelectEvent evt, String entityNum,
            String viewType) {
        List<Long> orgIds = FaPermissionUtils.getPermissionLeafOrgIdsV2(view.getPageId(), entityNum,
            FaPermissionUtils.ORG_PERM_ITEM, viewType);
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(new QFilter("id", "in", orgIds));
    }
}
