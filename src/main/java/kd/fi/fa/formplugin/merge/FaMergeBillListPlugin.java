/*
 * Sets up the filter panel and query of the merge-bill list. When the list is opened with a
 * serialized "filter" custom parameter, filterContainerInit parses it to preset the merge-date and
 * org columns, and setFilter adds the same parsed filter to the list query. Otherwise the org
 * column offers only the organisations returned by the permission helper, and its default is the
 * current request org when that org is among them. The chosen org id is stored in the page cache
 * under "org". The org F7 picker is limited to the same permitted org ids, and search clicks go to
 * the permission helper together with the page cache.
 */
package kd.fi.fa.formplugin.merge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * @description 合并分单单据列表插件
 */
public class FaMergeBillListPlugin extends AbstractListPlugin {

    /**
     * Page-cache key read in filterContainerInit; the org column's default values are set only
     * while nothing is cached under it.
     */
    private static final String IS_CLICK_ORG = "isClickOrg"; //点击下拉组织标识

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //修改默认查询条件
        super.filterContainerInit(args);
        // 一键设置到页面缓存
        FaFormPermissionUtil.filterContainerInitV2(args,this.getPageCache(),this.getView().getPageId());
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String,Object> paramMap = formShowParameter.getCustomParams();
        //是否通过单据带条件传递过来
        Object sFilter = paramMap.get("filter");
        QFilter[] filterArray = null;
        if (sFilter != null) {
            // The parameter is turned into text with +"" so any object type is accepted; recombine
            // yields the array of conditions that is matched by property below.
            QFilter parsedFilter = QFilter.fromSerializedString(sFilter+"");
            filterArray = parsedFilter.recombine();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            for (FilterColumn listFilter : listFilterColumns) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                if ("mergedate".equals(fieldName)) {
                    // Each mergedate condition's value is cast to Date and formatted as yyyy-MM-dd
                    // text, because the column defaults are given as strings.
                    List<Object> mergeDateDefValues = Stream.of(filterArray)
                            .filter(v -> "mergedate".equals(v.getProperty()))
                            .map(v -> df.format((Date)v.getValue()))
                            .collect(Collectors.toList());
                    commFilter.setDefaultValues(mergeDateDefValues);
                }
            }
        }//if end

        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            if ("org.id".equals(fieldName) || "org.number".equals(fieldName) || "org.name".equals(fieldName)) {
                // A passed-in "org" parameter takes precedence: it becomes the default and is
                // cached, and this column's combo items are then left unrestricted.
                String orgFilterObjId = (String)paramMap.get("org");
                if (orgFilterObjId != null) {
                    commFilter.setDefaultValue(orgFilterObjId);
                    this.getPageCache().put("org", orgFilterObjId);
                    continue;
                }

                String billFormID = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getBillFormId();
                List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(),billFormID);
                commFilter.setComboItems(comboItems);
                // With an empty permitted list no default is chosen and nothing is cached under
                // "org".
                if(comboItems.size() > 0) {
                    String defaultOrgId = getDefaultId(comboItems);
                    this.getPageCache().put("org", defaultOrgId);
                    if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                        commFilter.setDefaultValue(defaultOrgId);
                        commFilter.setDefValue(defaultOrgId);
                        if (sFilter != null) {
                            // The value of the first condition on property "org" (compared
                            // case-insensitively) replaces the default value set just above; with
                            // none the default stays. setDefValue keeps defaultOrgId.
                            Stream.of(filterArray)
                                    .filter(v -> v.getProperty().equalsIgnoreCase("org"))
                                    .map(QFilter::getValue)
                                    .map(Object::toString)
                                    .findFirst().ifPresent(commFilter::setDefaultValue);
                        }//if end
                    }
                }
            }
        }
    }

    /**
     * Returns the current org id when some item's value parses to it, skipping null items and
     * empty values. Otherwise it returns the first item's value. For example, with items
     * "100","200" and current org 200 it gives "200", and with current org 300 it gives "100". A
     * non-numeric value makes Long.parseLong throw.
     */
    private  String getDefaultId(List<ComboItem> items){
        long currOrgId = RequestContext.get().getOrgId();
        for(ComboItem item: items){
            if(null == item){
                continue;
            }
            if(item.getValue().length() == 0) {
                continue;
            }
            long nextId = Long.parseLong(item.getValue());
            if(nextId == currOrgId){
                return Long.toString(currOrgId);
            }
        }
        return items.get(0).getValue();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FaFormPermissionUtil.filterContainerSearchClick(args,this.getPageCache());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);

        String field = e.getFieldName();
        if("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            // Permitted ids are computed for the fixed form "fa_mergebill", so the picker shows
            // only records whose id is in that list.
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(),"fa_mergebill");
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 是否通过单据带条件传递过来
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object sFilter = formShowParameter.getCustomParams().get("filter");
        // The filter passed in at open time is added on every setFilter call, on top of whatever
        // the base class put in place.
        if (sFilter != null) {
            e.getQFilters().add(QFilter.fromSerializedString(sFilter+""));
        }

    }

}
