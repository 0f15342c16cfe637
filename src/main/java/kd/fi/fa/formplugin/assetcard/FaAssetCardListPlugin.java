/*
 * Customises the asset card list: it narrows rows by merge and bill status, plugs in a list data
 * provider built from the view, and sets filter-panel defaults from the opening custom parameters
 * or from link-query ids in the page cache. A click on the depreciation-use name column opens the
 * card's edit form with the matching finance card id; when that form closes, the list is
 * refreshed. A toolbar button clears the finance card entity cache. On export, the fin_ fields of
 * each finance entry row are filled from its finance card, and some rows get this-year accumulated
 * depreciation set to zero.
 */
package kd.fi.fa.formplugin.assetcard;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.AddUpYearDepreUtils;

/**
 * <P>资产卡片列表插件类
 */
public class FaAssetCardListPlugin extends AbstractListPlugin {
    /**
     * Used only by getLinkQueryId, to log a failure to parse the cached link-query JSON.
     */
    private static final Log logger = LogFactory.getLog(FaAssetCardListPlugin.class);

    /**
     * 回调关闭资产卡片编辑单据页面
     */
    private static final String CALL_BACK_CLOSE_ASSET_CARD = "closeAssetCardForm";
    /**
     * 打开单据时传的财务卡片参数
     */
    static final String SHOW_FORM_PARAM_FIN_ID = "finCardId";

    /**
     * Item key of the toolbar button; it is registered in registerListener and matched in
     * itemClick.
     */
    private static final String BTN_CLEAR_FIN_CACHE = "clearfincache";

    /**
     * Page-cache key that filterContainerInit only reads; while its value is empty, the org filter
     * column gets a default value.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would never receive clicks on the clear-cache
        // button.
        this.addItemClickListeners(BTN_CLEAR_FIN_CACHE);
    }

    /**
     * 设置过滤条件：合并卡片只显示已审核的，并追加主界面传入的过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        //处理合并卡片
        QFilter cardFilter = new QFilter("mergedcard", "=", true)
                .or(new QFilter("mergedcard", "=", false).and("billstatus", "=", BillStatus.C.name()));
        // A row passes if mergedcard is true, whatever its status, or if mergedcard is false and
        // billstatus is C.
        filters.add(cardFilter);

        //主界面传入的过滤条件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // "defortFilter" carries a serialized QFilter from the opening page; when it is absent,
        // only the merge/status filter is added. filterContainerInit also reads this key, as a
        // fallback for "filter".
        String mainPageFilterStr = (String) paramMap.get("defortFilter");
        if (mainPageFilterStr != null) {
            QFilter mainPageFilter = QFilter.fromSerializedString(mainPageFilterStr);
            filters.add(mainPageFilter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider replaces the default list data provider and receives the current view.
        args.setListDataProvider(new FaAssetCardListFinDataProvider(this.getView()));
    }

    /**
     * 资产卡片信息栏跳转
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // The joined key is "fincard_depreuse_name". Only clicks on that column are cancelled and
        // redirected to the edit form; other columns keep the platform's default behaviour.
        if (String.join("_", "fincard", "depreuse", "name").equals(fieldName)) {
            args.setCancel(true);
            showAssetCardEditForm(args);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (FaAssetCardListPlugin.CALL_BACK_CLOSE_ASSET_CARD.equals(actionId)) {
            // Reloads the list control after the card form opened by showAssetCardEditForm closes,
            // so edits made there appear.
            this.getView().updateView("billlistap");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_CLEAR_FIN_CACHE.equals(itemKey)) {
            // Drops the cached entities of table t_fa_card_fin, so later loads read finance cards
            // from the database.
            new DataEntityCacheManager("t_fa_card_fin").removeByDt();
            this.getView().showSuccessNotification(ResManager.loadKDString("清除财务卡片缓存成功。", "FaAssetCardListPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
    }

    /**
     * 新增默认财务组织
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){

        super.filterContainerInit(args);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        // An incoming "filter" parameter takes precedence; "defortFilter" is used only when
        // "filter" is missing.
        Object sFilter = paramMap.get("filter");
        if (null == sFilter) {
            sFilter = paramMap.get("defortFilter");
        }

        QFilter sFilterQFilter = null;
        QFilter[] recombinedFilters = null;
        if (sFilter != null) {
            sFilterQFilter = QFilter.fromSerializedString(sFilter + "");
            // recombine splits the combined filter into parts, so the org and billstatus
            // conditions below can be found by property name. recombinedFilters is non-null
            // exactly when sFilter is non-null.
            recombinedFilters = sFilterQFilter.recombine();
        }

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 获取默认值,若有来源联查,使用来源上下文维度创建默认值,否则根据组织使用规则
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String field = commFilter.getFieldName();
            // The org column may be keyed by name, number or id; all three get the same handling.
            if ("org.name".equals(field) || "org.number".equals(field) || "org.id".equals(field)) {

                // 获取联查路线上的组织
                List<Long> linkQueryOrgIds = getLinkQueryId("org");

                String defaultOrgid = "";
                String orgFilterObjId = (String) paramMap.get("org");

                // 获取过滤容器中单据标识,传入基础数据过滤使用
                String billFormID = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getBillFormId();

                // 单据使用组织id
                List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(getView().getPageId(),
                        billFormID);
                // The org options come from FaPermissionUtils for this page and bill form; if none
                // come back, no default is set and the "org" page-cache entry is left untouched.
                commFilter.setComboItems(comboItems);

                if (comboItems.size() > 0) {
                    // Default org precedence: the "org" custom parameter, then the first org from
                    // the link-query cards (which also narrows the options to those orgs), then
                    // FaUtils' pick from the options.
                    if(orgFilterObjId != null){
                        defaultOrgid = orgFilterObjId;
                    }else if (linkQueryOrgIds.size() > 0) {
                        defaultOrgid = linkQueryOrgIds.get(0).toString();
                        // 重新设置为联查上下文存在的组织集合
                        commFilter.setComboItems(FaPermissionUtils.getLeafOrgCombos((linkQueryOrgIds)));
                        commFilter.setDefaultValue(defaultOrgid);
                    } else {
                        //获取默认的财务组织Id
                        defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                    }
                    // Stores the chosen default org id in the page cache under "org", even when
                    // the filter column's default is taken from the incoming filter instead.
                    this.getPageCache().put("org",defaultOrgid);
                    if(StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))){
                        if(null != sFilter){
                            // Takes the value of the first recombined part whose property is "org" in
                            // any case. One part org = 100 gives "100"; parts with 1 and 2 give "1";
                            // no org part gives "".
                            String transOrg = Stream.of(recombinedFilters).filter(v -> v.getProperty().equalsIgnoreCase("org")).map(v->v.getValue()).map(Object::toString).findFirst().orElse("");
                            commFilter.setDefaultValue(transOrg);
                        }else{
                            commFilter.setDefaultValue(defaultOrgid);
                        }
                    }
                }
            } else if ("realaccountdate".equals(field)) {
                //默认的当前日期要去掉
                if(sFilter != null){
                    // With an incoming filter, both default-value setters are cleared, so the
                    // current-date default does not narrow the linked rows.
                    commFilter.setDefValue("");
                    commFilter.setDefaultValue("");
                }
            }else if("billstatus".equals(field)){
                // 如果有来源路由过滤以来源路由为先
                if (recombinedFilters != null) {
                    // Only the first billstatus part is used. If the incoming filter has no
                    // billstatus condition, the column keeps its own defaults.
                    List<QFilter> billStatusFilters = Stream.of(recombinedFilters)
                            .filter(v -> v.getProperty().equals("billstatus"))
                            .collect(Collectors.toList());
                    if (!billStatusFilters.isEmpty()) {
                        String cp = billStatusFilters.get(0).getCP();
                        String value = billStatusFilters.get(0).getValue().toString();
                        List<Object> defaultVals = new ArrayList<>(4);
                        // 非条件就使用非运算符过滤
                        if ("!=".equals(cp)) {
                            commFilter.getComboItems()
                                    .stream()
                                    .filter(item -> !item.getValue().equals(value))
                                    .forEach(item -> defaultVals.add(item.getValue()));
                        } else {
                            commFilter.getComboItems()
                                    .stream()
                                    .filter(item -> item.getValue().equals(value))
                                    .forEach(item -> defaultVals.add(item.getValue()));
                        }
                        commFilter.setDefaultValues(defaultVals);
                    }
                }
            }
        }
    }

    /**
     * 弹出资产卡片编辑单据页面
     *
     * @param args
     */
    private void showAssetCardEditForm(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object assetCardId = evt.getCurrentRow().getPrimaryKeyValue();
        // The entry primary key identifies the finance entry row that was clicked; it is matched
        // against finentry rows below to find that row's finance card.
        long entryId = (long) evt.getCurrentRow().getEntryPrimaryKeyValue();

        String selectFields = Fa.dot(new String[]{"finentry", "fincard"});
        final DynamicObject assetCard = BusinessDataServiceHelper.loadSingleFromCache(assetCardId, "fa_asset_card", selectFields);
        // Stays 0 if no finentry row has the clicked entry's id; the form then receives 0 as the
        // finance card id.
        long finCardId = 0L;
        final DynamicObjectCollection finEntry = assetCard.getDynamicObjectCollection("finentry");
        for (DynamicObject row : finEntry) {
            long rowPkValue = (long) row.getPkValue();
            if (rowPkValue != entryId) {
                continue;
            }
            final DynamicObject finCard = row.getDynamicObject("fincard");
            finCardId = finCard.getLong("id");
        }

        // Opens, in edit mode, the same bill form the list shows, in a new main tab. The close
        // callback key lets closedCallBack refresh the list.
        final String billFormId = ((ListView) this.getView()).getBillFormId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billFormId);
        showParameter.setPkId(assetCardId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_CLOSE_ASSET_CARD));
        showParameter.setStatus(OperationStatus.EDIT);
        // The edit form receives the finance card id under SHOW_FORM_PARAM_FIN_ID ("finCardId").
        showParameter.setCustomParam(SHOW_FORM_PARAM_FIN_ID, finCardId);

        this.getView().showForm(showParameter);
    }

    /**
     * 导出查询后监听
     *
     * @param e
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();

        //查出账簿财务卡片信息准备填充
        Map<Long, DynamicObject> realFinMap = new HashMap<>(1);

        List<Long> realCardIds = new ArrayList<>(1);

        // Takes the entity name from the exported rows' type; if rows differ, the last row's type
        // is used. The loop also collects every card id for one batch load.
        String billId = "";

        for (DynamicObject data : datas) {
            long realCardId = data.getLong("id");
            realCardIds.add(realCardId);
            billId = data.getDataEntityType().getName();
        }

        // Loads, in one call, the finance entries and their finance cards for all exported card
        // ids.
        DynamicObject[] assetCards = BusinessDataServiceHelper.load(billId, "id,finentry,finentry.fincard", new QFilter("id", "in", realCardIds).toArray());

        for (DynamicObject assetCard : assetCards) {
            DynamicObjectCollection fincardEntry = assetCard.getDynamicObjectCollection("finentry");
            for (DynamicObject row : fincardEntry) {
                DynamicObject fincard = row.getDynamicObject("fincard");
                // Maps each finance entry row id to its finance card, so exported rows can be
                // matched by their own entry id.
                realFinMap.put(row.getLong("id"), fincard);
            }
        }

        Map<Long,DynamicObject> id2FinCardMap=new HashMap<>(16);

        for (DynamicObject data : datas) {
            // Whether the this-year accumulated depreciation field was exported is judged from the
            // first finance entry row only.
            DynamicObjectCollection finCardEntry = (DynamicObjectCollection) data.get(Fa.dot(new String[]{"finentry"}));
            //导出字段中包含本年累计折旧时才需要处理
            boolean isHaveAddupyeardepreField = finCardEntry.get(0).containsProperty("fin_addupyeardepre");

            for (DynamicObject row : finCardEntry) {

                if (realFinMap.containsKey(row.getLong("id"))) {
                    final DynamicObject finCard = realFinMap.get(row.getLong("id"));

                    if(isHaveAddupyeardepreField){
                        // Maps each finance card id to the export row it fills; the zeroing step
                        // after the loops reads this map.
                        id2FinCardMap.put((Long)finCard.getPkValue(),row);
                    }
                    //取账簿使用
                    row.set("fin_depreuse", finCard.getDynamicObject("depreuse"));
                    //填充所有字段
                    DataEntityPropertyCollection assetEntryExportProps = row.getDynamicObjectType().getProperties();
                    for (IDataEntityProperty exportProp : assetEntryExportProps) {
                        String exportPropName = exportProp.getName();
                        // finField is the text after the last "fin_", e.g. "fin_originalval" gives
                        // "originalval". Names without "fin_" are skipped just below.
                        String finField = exportPropName.split("fin_")[exportPropName.split("fin_").length - 1];

                        if (!exportPropName.contains("fin_")) {
                            continue;
                        }

                        // The getter is chosen by property class so the value stored in the export
                        // row matches the column type; any other type is copied as a string.
                        if (exportProp instanceof BasedataProp || exportProp instanceof OrgProp || exportProp instanceof UserProp || exportProp instanceof AssistantProp) {
                            row.set(exportPropName, finCard.getDynamicObject(finField));
                        } else if (exportProp instanceof DateProp) {
                            row.set(exportPropName, finCard.getDate(finField));
                        } else if (exportProp instanceof AmountProp || exportProp instanceof DecimalProp) {
                            row.set(exportPropName, finCard.getBigDecimal(finField));
                        } else if (exportProp instanceof BooleanProp) {
                            row.set(exportPropName, finCard.getBoolean(finField));
                        } else if (exportProp instanceof LongProp) {
                            row.set(exportPropName, finCard.getLong(finField));
                        } else if (exportProp instanceof IntegerProp) {
                            row.set(exportPropName, finCard.getInt(finField));
                        } else {
                            row.set(exportPropName, finCard.getString(finField));
                        }
                    }
                    //取本位币
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(finCard.getLong(Fa.id("basecurrency")), "bd_currency");
                    row.set("fin_basecurrency", currency);
                }
            }
        }

        //将需要置零的本年累计折旧设为零
        List<Long> addupyeardepreSetZeroFinCardIdList = AddUpYearDepreUtils.getAddupyeardepreSetZeroFinCardIdList(id2FinCardMap);
        // AddUpYearDepreUtils picks finance card ids from the map. Ids with no mapped row are
        // skipped, and each matched export row's fin_addupyeardepre is set to zero.
        for(Long finCardId:addupyeardepreSetZeroFinCardIdList){
            DynamicObject exportRow = id2FinCardMap.get(finCardId);
            if(Objects.isNull(exportRow)){
                continue;
            }
            exportRow.set("fin_addupyeardepre",BigDecimal.ZERO);
        }
    }

    /**
     * 获取联查过滤可见的参数
     *
     * @param type 参数类型
     * @return 参数值
     */
    private List<Long> getLinkQueryId(String type) {
        // 获取缓存的联查path map结构
        String linkQueryInfoJson = getPageCache().get("filtercontainerap_linkQueryPkIdCollection");
        // Stays empty when the cached JSON is blank or fails to parse; the method then returns an
        // empty list.
        List linkQueryInfoList = Collections.EMPTY_LIST;
        List<Long> rsList = new ArrayList<>();
        Set<Long> orgSet = new HashSet<>();
        // 转换缓存中的联查参数List
        try {
            if (!kd.bos.util.StringUtils.isBlank(linkQueryInfoJson)) {
                linkQueryInfoList = JSONUtils.cast(linkQueryInfoJson, List.class);
            }
        } catch (IOException e) {
            logger.error("kd.fi.fa.formplugin.FaAssetCardListPlugin：转换缓存中的联查信息时出错", e);
        }
        if (!linkQueryInfoList.isEmpty()) {
            // 批量查询获得资产卡片
            Set<Long> pkIds = new HashSet<>();
            linkQueryInfoList.stream().forEach(r -> {
                // Each cached entry is a map whose "pkId" is cast to Long. These ids are asset
                // card ids, loaded below in one query.
                Long pkId = (Long) ((Map) r).get("pkId");
                pkIds.add(pkId);
            });
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", pkIds)};
            DynamicObject[] assetCards = BusinessDataServiceHelper.load("fa_asset_card", "org", filters);
            for (DynamicObject assetCard : assetCards) {
                // The set removes duplicate orgs. HashSet order is not defined, so the "first" org
                // that filterContainerInit takes is whichever the set yields first.
                orgSet.add(assetCard.getLong("org.id"));
            }
            // Only type "org" fills the result; any other type returns an empty list even when
            // link-query ids exist.
            if ("org".equals(type)) {
                rsList.addAll(orgSet);
            }
        }
        return rsList;
    }
}
