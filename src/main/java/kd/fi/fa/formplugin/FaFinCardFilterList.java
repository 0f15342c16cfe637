/*
 * Customizes a list page of financial asset cards. It swaps in a data provider that adjusts a
 * yearly accumulated depreciation column, zeroes that column on exported rows, and sets the filter
 * panel's org, depreciation-use and date defaults from form parameters, link-query cache entries
 * and permission lists. Search selections are serialized into the page cache by
 * filterContainerSearchClick and getPageMap, then read back by beforeBindData, which queries asset
 * books with them to decide whether amount columns may be totalled. A toolbar item hidden in
 * beforeBindData is revealed by a registered keyboard shortcut and, when clicked, opens a
 * depreciation helper form for the selected cards. Before unaudit or delete, it checks each
 * selected card's periods, logs some operations per org, and cancels with a message for cards not
 * added in the current period.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.po.FaIllegalOperateLogPo;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.utils.AddUpYearDepreUtils;

/**
 * 财务卡片列表插件
 */
public class FaFinCardFilterList extends AbstractListPlugin {
    /**
     * Property paths used both as filter field names and as keys of the cached filter map, so
     * getPageMap and beforeBindData must agree on these exact strings.
     */
    private static final String ORGID = "org.id";
    private static final String DEPREUSEID = "depreuse.id";
    /**
     * Page-cache key holding the JSON of the org and depreciation-use selections, written on
     * search and read during data binding.
     */
    private static final String QUERY_UNIT_FILTER = "queryUnitFilter";
    private static final Log log = LogFactory.getLog(FaFinCardFilterList.class);
    /**
     * Page-cache key only read in filterContainerInit; while its entry is empty the org filter is
     * made mandatory and may be prefilled from the serialized filter parameter.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    private static final Log logger = LogFactory.getLog(FaFinCardFilterList.class);

    /**
     * Indexes the exported rows by primary key, asks the utility which card ids should show zero
     * yearly accumulated depreciation, and sets BigDecimal.ZERO on those rows in place. When the
     * export does not include the addupyeardepre column, the rows are left untouched.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {

        DynamicObject[] queryValues = e.getQueryValues();
        // Only the first row is inspected to decide whether the export carries the column at all;
        // an export without rows has nothing to change.
        boolean isNotHaveAddUpYearDepreField = queryValues.length == 0 || !queryValues[0].containsProperty("addupyeardepre");
        if (isNotHaveAddUpYearDepreField) {
            return;
        }

        // Keys are primary keys cast to Long, so card ids must be Long values; a repeated key
        // keeps the later row.
        Map<Long, DynamicObject> id2FinCardMap = new HashMap<>(queryValues.length);
        for (DynamicObject queryValue : queryValues) {
            id2FinCardMap.put((Long) queryValue.getPkValue(), queryValue);
        }

        List<Long> addupyeardepreSetZeroFinCardIdList = AddUpYearDepreUtils.getAddupyeardepreSetZeroFinCardIdList(id2FinCardMap);

        for (Long finCardId : addupyeardepreSetZeroFinCardIdList) {
            DynamicObject finCard = id2FinCardMap.get(finCardId);
            // Returned ids that are not among the exported rows are skipped.
            if (Objects.isNull(finCard)) {
                continue;
            }
            finCard.set("addupyeardepre", BigDecimal.ZERO);
        }
    }

    /**
     * Installs a provider so every fetched page of list data passes through the
     * yearly-depreciation adjustment; the view is handed over for its bill form id.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new FaFinCardListDataProvider(getView()));
    }

    /**
     * Keeps the owning view only to read its bill form id on each fetch, so the view must be a
     * ListView for the cast in getData to succeed.
     */
    public static class FaFinCardListDataProvider extends ListDataProvider {

        private final IFormView view;

        public FaFinCardListDataProvider(final IFormView view) {
            this.view = view;
        }

        /**
         * Loads the page through the base provider, then lets the utility rewrite the
         * addupyeardepre values of those same rows for the current bill form before returning the
         * collection.
         */
        @Override
        public DynamicObjectCollection getData(final int start, final int limit) {

            DynamicObjectCollection rows = super.getData(start, limit);

            String formId = ((ListView) view).getBillFormId();

            AddUpYearDepreUtils.handleAddupYeardepreListField(rows, formId);

            return rows;
        }
    }

    /**
     * Sends the client a setShortCuts action asking for keyUp handling of shift+m; customEvent is
     * where the resulting shortCuts events are handled.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        // The item array is wrapped in an outer array, so the action argument is
        // [[{"type":"keyUp","shortCuts":"shift+m"}]].
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Makes the fetchdepreinfo item visible again after beforeBindData hid it; the event name
     * match ignores case, while the key payload must match exactly, so any other event or payload
     * changes nothing.
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        super.customEvent(e);

        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {//shift + M
                getView().setVisible(true, "fetchdepreinfo");
            }
        }
    }

    /**
     * On fetchdepreinfo, gathers the selected card ids, queries their asset book and card master
     * ids, and opens fa_deprehelp in a new window with them; with nothing selected it returns
     * without opening anything.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("fetchdepreinfo".equals(itemKey)) {

            Object[] pkArr = FaUtils.getSelectedPks(getView());

            if (pkArr.length == 0) {
                return;
            }

            DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", "assetbook,assetbook.curperiod,realcard.masterid",
                    new QFilter("id", QCP.in, pkArr).toArray());

            // The book id comes from the first returned card only; the master ids of every
            // selected card are still passed, whichever book they belong to.
            long bookid = fincards.get(0).getLong("assetbook");
            // A Set collapses duplicates when several selected cards share one master id.
            Set<Object> masterIdSet = fincards.stream().map(v -> v.get("realcard.masterid")).collect(Collectors.toSet());

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_deprehelp");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            // Handed to the helper form as custom parameter data, with keys assetBookId and
            // masterids.
            Map data = new HashMap();
            data.put("assetBookId", bookid);
            data.put("masterids", masterIdSet);
            parameter.setCustomParam("data", data);
            getView().showForm(parameter);

        }


    }

    /**
     * Runs after the base filter setup and replaces its sort order with ascending card number.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("number asc");
    }

    /**
     * Caches the search panel's org and depreciation-use selections for beforeBindData. Custom
     * filter entries win; scheme entries are used only when no custom list exists. With neither,
     * getPageMap is not called and the earlier cache entry stays.
     */
    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> map;

        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        Map<String, List<Object>> pageMap = new HashMap<>();
        if (customlist != null) {
            getPageMap(customlist, pageMap);

        } else if (schemelist != null) {
            getPageMap(schemelist, pageMap);

        }

    }

    /**
     * Walks every filter entry, strips blanks from its FieldName and Value lists, and stores the
     * entry's Value list under org.id or depreuse.id when the field name matches; a later matching
     * entry overwrites an earlier one. The finished map is serialized as JSON into the page cache.
     */
    private void getPageMap(List<Map<String, List<Object>>> customlist, Map<String, List<Object>> pageMap) {
        Map<String, List<Object>> filterEntry;
        List<Object> listValue;
        List<Object> listFieldName;
        List<Object> nullList = new ArrayList<>();//需要剔除的空值
        nullList.add(null);
        nullList.add("");
        for (int i = 0; i < customlist.size(); i++) {
            filterEntry = customlist.get(i);
            listValue = filterEntry.get("Value");
            listFieldName = filterEntry.get("FieldName");
            // removeAll drops every null and empty-string element, mutating the search event's own
            // lists; for example, Value [null, 1001, ""] becomes [1001].
            listValue.removeAll(nullList);
            listFieldName.removeAll(nullList);
            for (int j = 0; j < listFieldName.size(); j++) {
                if (listFieldName.get(j).equals(ORGID)) {

                    // An org entry whose values were all blank is not recorded, so no org filter
                    // is built from it.
                    if (!listValue.isEmpty()) {
                        pageMap.put(ORGID, listValue);
                    }

                }
                // A depreciation-use entry is recorded whenever its field name is present, even if
                // its Value list ended up empty.
                if (listFieldName.get(j).equals(DEPREUSEID)) {
                    if (!listFieldName.isEmpty()) {
                        pageMap.put(DEPREUSEID, listValue);
                    }
                }
            }
        }
        // Stored even when the map is empty, so an empty selection replaces an older one and
        // beforeBindData then builds no book filter.
        getPageCache().put(QUERY_UNIT_FILTER, SerializationUtils.toJsonString(pageMap));
    }

    /**
     * Hides the shortcut-revealed item, then, only while list columns are being created, builds
     * asset-book filters from the cached search selections or from the default org cached by
     * filterContainerInit. It queries those books' base currencies and turns off totals on three
     * amount columns when more than one distinct currency appears, and it registers the shortcut
     * last.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().setVisible(false, "fetchdepreinfo");

        BillList list = getControl("billlistap");
        // Without column-creation arguments there is nothing to adjust, and the shortcut
        // registration at the end is skipped as well.
        if (list.getBeforeCreateListColumnsArgs() == null) {
            return;
        }

        String queryUnitFilter = getPageCache().get(QUERY_UNIT_FILTER);
        QFilter[] filters = null;
        if (StringUtils.isNotEmpty(queryUnitFilter)) {
            // Values come back from JSON as plain objects, so ids are turned into Long through
            // their string form below; 1001 and "1001" both give 1001L, and a non-numeric value
            // throws NumberFormatException.
            Map<String, List<Object>> queryMap = SerializationUtils.fromJsonString(queryUnitFilter, Map.class);
            List<Object> nullList = new ArrayList<>();//需要剔除的空值
            nullList.add(null);
            nullList.add("");
            List<Object> orgids = queryMap.get(ORGID);
            if (orgids != null) {
                orgids.remove(nullList);
            }
            List<Object> depreuseids = queryMap.get(DEPREUSEID);
            if (depreuseids != null) {
                depreuseids.remove(nullList);
            }
            List<Long> depreuseidList = new ArrayList<>();
            List<Long> orgidList = new ArrayList<>();


            if (!CollectionUtils.isEmpty(depreuseids)) {
                depreuseids.forEach(r -> depreuseidList.add(Long.parseLong(String.valueOf(r))));

            }
            if (!CollectionUtils.isEmpty(orgids)) {
                orgids.forEach(r -> orgidList.add(Long.parseLong(String.valueOf(r))));
            }


            // Four cases: no ids leaves the book query without filters, only depreciation uses or
            // only orgs give one in-filter, and both give two separate in-filters.
            if (CollectionUtils.isEmpty(orgidList) && CollectionUtils.isEmpty(depreuseidList)) {
                filters = null;
            } else if (CollectionUtils.isEmpty(orgidList) && !CollectionUtils.isEmpty(depreuseidList)) {
                QFilter depreFilter = new QFilter(DEPREUSEID, QCP.in, depreuseidList);
                filters = new QFilter[]{depreFilter};
            } else if (!CollectionUtils.isEmpty(orgidList) && CollectionUtils.isEmpty(depreuseidList)) {
                QFilter orgFilter = new QFilter(ORGID, QCP.in, orgidList);
                filters = new QFilter[]{orgFilter};

            } else {
                QFilter orgFilter = new QFilter(ORGID, QCP.in, orgidList);
                QFilter depreFilter = new QFilter(DEPREUSEID, QCP.in, depreuseidList);
                filters = new QFilter[]{orgFilter, depreFilter};

            }
        } else {
            // No search has been cached yet, so the default org id that filterContainerInit stored
            // under org is used.
            String defaultOrgId = getPageCache().get("org");
            QFilter orgFilter = defaultOrgId == null ? null : new QFilter(ORGID, QCP.equals, Long.valueOf(defaultOrgId));
            filters = new QFilter[]{orgFilter};
        }


        // Each matching book contributes its base currency and distinct() merges repeats; for
        // example, three books using two currencies give a size of 2 and switch totals off.
        DynamicObjectCollection book = QueryServiceHelper.query("fa_assetbook", "basecurrency", filters);
        if (book != null) {
            List<Long> baseCurrencyIds = book.stream().map(v -> (Long) v.get("basecurrency")).distinct().collect(Collectors.toList());
            if (baseCurrencyIds.size() > 1) {
                List<IListColumn> columns = list.getBeforeCreateListColumnsArgs().getListColumns();
                for (final IListColumn column : columns) {
                    // 存在多个本位币时，金额列不做汇总
                    if ("originalval".equals(column.getListFieldKey())
                            || "accumdepre".equals(column.getListFieldKey())
                            || "networth".equals(column.getListFieldKey())) {
                        // The cast requires each of these three columns to be a DecimalListColumn.
                        DecimalListColumn c = (DecimalListColumn) column;
                        c.setSummary(0);
                    }
                }
            }
        }
        setShortCuts();
    }

    /**
     * Prepares the common filter columns. Org columns get permitted org combos (enabled books only
     * for fa_card_fin), a default org taken from the org parameter, the link-query cards or the
     * combo list, and an optional prefill from the serialized filter. Date columns are prefilled
     * from that filter or cleared for main-page openings, and depreciation-use columns take their
     * defaults in a fixed order of sources.
     */
    @Override
    public void filterContainerInit(final FilterContainerInitArgs filtercontainerinitargs) {
        super.filterContainerInit(filtercontainerinitargs);
        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Object sFilter = paramMap.get("filter");
        QFilter filters = null;
        QFilter[] filters2 = null;
        if (sFilter != null) {
            // The serialized filter parameter is parsed and split by recombine() into component
            // filters, which the branches below search by property name.
            filters = QFilter.fromSerializedString(sFilter + "");
            filters2 = filters.recombine();
        }
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String field = commFilter.getFieldName();
            if ("org.name".equals(field) || "assetunit.name".equals(field)||"org.number".equals(field)||ORGID.equals(field)) {
                //管理权限下有账簿，展示所有核算单元权限
                String defaultOrgid = "";
                String orgFilterObjId = (String) paramMap.get("org");
                List<Long> linkQueryOrgIds = this.getLinkQueryId("org");
                List<ComboItem> comboItems;
                String billFormId = ((ListView) this.getView()).getBillFormId();
                if ("fa_card_fin".equals(billFormId)) {
                    comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormId);
                } else {
                    comboItems = FaPermissionUtils.getAllBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormId);
                }

                commFilter.setComboItems(comboItems);
                if (null != comboItems && comboItems.size() > 0) {
                    if (orgFilterObjId != null) {
                        defaultOrgid = orgFilterObjId;
                    } else if (linkQueryOrgIds.size() > 0) {
                        List<Object> orgIds = new ArrayList<>(linkQueryOrgIds.size());
                        linkQueryOrgIds.forEach(r -> orgIds.add(r));
                        defaultOrgid = null;
                        commFilter.setComboItems(FaPermissionUtils.getLeafOrgCombos(linkQueryOrgIds));
                        commFilter.setDefaultValue(orgIds.get(0).toString());

                    } else {
                        defaultOrgid = FaUtils.getDefaultOrgId(comboItems);
                    }
                    this.getPageCache().put("org", defaultOrgid);
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG))) {
                        if (sFilter != null) {
                            // Takes the value of the first filter part on property org as a string;
                            // a part with value 1001 gives the default "1001", none gives "".
                            String transOrg = Stream.of(filters2).filter(v -> v.getProperty().equalsIgnoreCase("org"))
                                    .map(QFilter::getValue).map(Object::toString).findFirst().orElse("");
                            commFilter.setDefaultValue(transOrg);
                        }

                        // Mandatory only while the IS_CLICK_ORG cache entry is empty and the combo
                        // list is not.
                        commFilter.setMustInput(true);
                    }
                }
            } else if ("finaccountdate".equals(field)) {
                if (sFilter != null) {
                    // Each finaccountdate filter part's value is cast to Date and formatted as a
                    // yyyy-MM-dd string, giving one default value per part.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    List finaccountdateDefValue = Stream.of(filters2).
                            filter(v -> v.getProperty().equalsIgnoreCase("finaccountdate"))
                            .map(v -> df.format((Date) v.getValue())).collect(Collectors.toList());

                    commFilter.setDefaultValues(finaccountdateDefValue);
                } else {
                    String finaccountdate = (String) paramMap.get(field);
                    // The marker value ismainpage clears the default to an empty string; any other
                    // value leaves the column's default as it is.
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) {
                        commFilter.setDefaultValue("");
                    }
                }
            } else if ("changedate".equals(field)) {
                // Reads the finaccountdate parameter rather than changedate, so the same main-page
                // marker also clears the change date default.
                String finaccountdate = (String) paramMap.get("finaccountdate");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) {
                    commFilter.setDefaultValue("");
                }
            } else if ("depreuse.name".equals(field)) {
                // Default sources in order: link-query cards (which also narrow the combos), the
                // depreuse parameter, the depreuse parts of the serialized filter, then the first
                // existing combo item.
                List<ComboItem> depreuses = commFilter.getComboItems();
                List<Long> linkQueryDepreuseIds = this.getLinkQueryId("depreuse");
                if (linkQueryDepreuseIds.size() > 0) {
                    List<Object> depreuseIds = new ArrayList<>(linkQueryDepreuseIds.size());
                    linkQueryDepreuseIds.forEach(r -> depreuseIds.add(String.valueOf(r)));
                    commFilter.setComboItems(FaPermissionUtils.getDepreuses(linkQueryDepreuseIds));
                    commFilter.setDefaultValues(depreuseIds);
                } else {
                    if (paramMap.containsKey("depreuse")) {
                        commFilter.setDefaultValue(paramMap.get("depreuse").toString());
                    } else {
                        if (filters2 != null) {
                            String depreUseId = Stream.of(filters2).
                                    filter(v -> v.getProperty().equalsIgnoreCase("depreuse")).map(QFilter::getValue)
                                    .map(Object::toString).reduce("", String::concat);

                            commFilter.setDefaultValue(depreUseId);
                        } else {
                            // This fallback requires the column to have at least one combo item.
                            commFilter.setDefaultValue(depreuses.get(0).getValue());
                        }

                    }
                }

            }
        }
    }


    /**
     * Reads the link-query entries cached by the filter container, collects each entry's pkId,
     * loads those financial cards with org and depreuse, and returns the distinct org ids or
     * depreciation-use ids depending on type. A blank cache entry, a JSON parse error or any other
     * type yields an empty list.
     */
    private List<Long> getLinkQueryId(String type) {
        String linkQueryInfoJson = this.getPageCache().get("filtercontainerap_linkQueryPkIdCollection");
        List linkQueryInfoList = Collections.EMPTY_LIST;
        List<Long> rsList = new ArrayList<>();
        Set<Long> orgSet = new HashSet<>();
        Set<Long> depreuseSet = new HashSet<>();

        try {
            if (!kd.bos.util.StringUtils.isBlank(linkQueryInfoJson)) {
                linkQueryInfoList = JSONUtils.cast(linkQueryInfoJson, List.class);
            }
        } catch (IOException e) {
            // A parse failure only logs; the list stays empty and the method returns an empty
            // result.
            log.error("kd.fi.fa.formplugin.FaFilterList：转换缓存中的联查信息时出错", e);

        }
        if (!linkQueryInfoList.isEmpty()) {
            Set<Long> pkIds = new HashSet<>();
            linkQueryInfoList.stream().forEach(r -> {
                // Each entry must be a Map whose pkId is a Long, or the cast throws.
                Long pkId = (Long) ((Map) r).get("pkId");
                pkIds.add(pkId);
            });
            QFilter[] filters = {new QFilter("id", QCP.in, pkIds)};
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", "org,depreuse", filters);
            // Sets drop repeats, so five cards from two orgs yield two org ids, returned in
            // HashSet order.
            for (DynamicObject finCard : finCards)
                orgSet.add(finCard.getLong("org.id"));
            for (DynamicObject finCard : finCards) {
                depreuseSet.add(finCard.getLong("depreuse.id"));
            }
            if ("org".equals(type)) {
                rsList.addAll(orgSet);
            } else if ("depreuse".equals(type)) {
                rsList.addAll(depreuseSet);

            }

        }
        return rsList;
    }

    /**
     * Checks unaudit and delete requests. Each selected card's period is compared with its
     * business period: cards where the two differ and the period is also not the book's current
     * period are blocked, and for some entity and operation pairs cards where the two match are
     * logged as illegal operations. Any exception is logged and swallowed, leaving the cancel flag
     * as it was at that point.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            //判断非本期新增的卡片进行了反审核、删除操作，或非标准操作
            FormOperate operate = (FormOperate) args.getSource();
            String operateType = operate.getType();
            // Filters on operation type here; the logging branches below test the operation key
            // instead.
            if (!operateType.equals("unaudit") && !operateType.equals("delete")) {
                return;
            }
            if (args.getListSelectedData() == null) {
                return;
            }
            List<Object> selectedIdList = new ArrayList<>(args.getListSelectedData().size());
            for (ListSelectedRow dataEntity : args.getListSelectedData()) {
                selectedIdList.add(dataEntity.getPrimaryKeyValue());
            }
            if (selectedIdList.size() == 0) {
                return;
            }
            List<String> alterNumberList = new ArrayList<>(100);
            //刷新重试的卡片编码集合
            List<String> needRefreshNumberList = new ArrayList<>(100);
            Map<String, List<String>> logIllegalFinNumberMap = new HashMap<>(16);
            Map<String, List<String>> logIllegalInitFinNumberMap = new HashMap<>(16);
            Map<Long, Long> bookid2CurPeriodidMap = new HashMap<>(16);
            String entityId = operate.getEntityId();
            String operateKey = operate.getOperateKey();
            SqlBuilder queryPeriodSql = new SqlBuilder();
            // Reads org, book, period, business period and number straight from the card table for
            // all selected ids in one query.
            queryPeriodSql.append("SELECT forg orgId,fassetbookid bookid,fperiodid periodid,fbizperiodid bizperiodid,fnumber number FROM T_FA_CARD_FIN WHERE ");
            queryPeriodSql.appendIn("FID", selectedIdList.toArray());
            try (DataSet dsFin = DB.queryDataSet("finlistbeforeDoOperation", new DBRoute("fa"), queryPeriodSql)) {
                int num = 0; //非本期新增的卡片编码计数，用于限制提示条数
                int needRefreshNum = 0; //刷新重试的卡片编码计数，用于限制提示条数
                for (Row rowFin : dsFin) {
                    String orgId = rowFin.getString("orgId");
                    Long periodid = rowFin.getLong("periodid");
                    Long bizperiodid = rowFin.getLong("bizperiodid");
                    String number = rowFin.getString("number");
                    //校验本期新增
                    if (periodid.longValue() != bizperiodid.longValue()) {
                        Long bookId = rowFin.getLong("bookid");
                        // Caches each book's current period so a book is queried once per
                        // operation even when many cards share it.
                        Long curPeriodId = bookid2CurPeriodidMap.get(bookId);
                        if (curPeriodId == null) {
                            QFilter[] bookFilters = {new QFilter("id", QCP.equals, bookId)};
                            DynamicObject bookDy = QueryServiceHelper.queryOne("fa_assetbook", "curperiod", bookFilters);
                            curPeriodId = bookDy.getLong("curperiod");
                            bookid2CurPeriodidMap.put(bookId, curPeriodId);
                        }
                        // Example: period 5 and business period 7 with the book's current period 7
                        // is blocked; with current period 5 the card passes.
                        if (periodid.longValue() != curPeriodId.longValue()) {
                            //初始化财务卡片所属期间为0而业务期间不为0时，需刷新重试
                            if (entityId.equals("fa_initcard_fin") && periodid == 0 && bizperiodid != 0 && needRefreshNum <= 100) {
                                needRefreshNumberList.add(number);
                                needRefreshNum++;
                            } else if (num <= 100) {
                                alterNumberList.add(number);
                                num++;
                            }
                        }
                    } else {
                        // Cards in their business period pass the check; the log lists below are
                        // keyed by org id string and keep at most 100 numbers per org.
                        if (entityId.equals("fa_card_fin") && !operateKey.equals("unaudit")) {
                            //日志记录非法的财务卡片操作(只支持当期财务卡片反审核，落日志)
                            List<String> logIllegalFinNumberList = logIllegalFinNumberMap.get(orgId);
                            if (logIllegalFinNumberList == null) {
                                logIllegalFinNumberList = new ArrayList<>(100);
                                logIllegalFinNumberMap.put(orgId, logIllegalFinNumberList);
                            }
                            if (logIllegalFinNumberList.size() < 100) {
                                logIllegalFinNumberList.add(number);
                            }
                        } else if (entityId.equals("fa_initcard_fin") && !operateKey.equals("delete")) {
                            //日志记录非法的财务卡片操作(只支持当期财务卡片删除，落日志)
                            List<String> logIllegalInitFinNumberList = logIllegalInitFinNumberMap.get(orgId);
                            if (logIllegalInitFinNumberList == null) {
                                logIllegalInitFinNumberList = new ArrayList<>(100);
                                logIllegalInitFinNumberMap.put(orgId, logIllegalInitFinNumberList);
                            }
                            if (logIllegalInitFinNumberList.size() < 100) {
                                logIllegalInitFinNumberList.add(number);
                            }
                        }
                    }
                }
            }
            // Builds one log record per org, with the message filled from entity id, operate key
            // and that org's card numbers.
            if (logIllegalFinNumberMap.size() > 0) {
                List<FaIllegalOperateLogPo> logPoList = new ArrayList<>(logIllegalFinNumberMap.size());
                for (Map.Entry<String, List<String>> entry : logIllegalFinNumberMap.entrySet()) {
                    String orgId = entry.getKey();
                    List<String> logIllegalFinNumberList = entry.getValue();
                    //非法财务卡片操作：单据%1$s非标准产品操作%2$s资产编码%3$s
                    String logStr = String.format(ResManager.loadKDString("非法财务卡片操作：单据%1$s非标准产品操作%2$s资产编码%3$s", "FaCurCardFinEditPlugin_23", "fi-fa-formplugin"), entityId, operateKey, logIllegalFinNumberList.toString());
                    FaIllegalOperateLogPo logPo = new FaIllegalOperateLogPo();
                    logPo.setOrgId(orgId);
                    logPo.setEntityId(entityId);
                    logPo.setOperatekey(operateKey);
                    logPo.setOperateLog(logStr);
                    logPoList.add(logPo);
                }
                FaOperateLogUtil.insetFaIllegalOperateLog(logPoList);
            }
            if (logIllegalInitFinNumberMap.size() > 0) {
                List<FaIllegalOperateLogPo> logPoList = new ArrayList<>(logIllegalInitFinNumberMap.size());
                for (Map.Entry<String, List<String>> entry : logIllegalInitFinNumberMap.entrySet()) {
                    String orgId = entry.getKey();
                    List<String> logIllegalInitFinNumberList = entry.getValue();
                    //非法财务卡片操作：单据%1$s非标准产品操作%2$s资产编码%3$s
                    String logStr = String.format(ResManager.loadKDString("非法财务卡片操作：单据%1$s非标准产品操作%2$s资产编码%3$s", "FaCurCardFinEditPlugin_23", "fi-fa-formplugin"), entityId, operateKey, logIllegalInitFinNumberList.toString());
                    FaIllegalOperateLogPo logPo = new FaIllegalOperateLogPo();
                    logPo.setOrgId(orgId);
                    logPo.setEntityId(entityId);
                    logPo.setOperatekey(operateKey);
                    logPo.setOperateLog(logStr);
                    logPoList.add(logPo);
                }
                FaOperateLogUtil.insetFaIllegalOperateLog(logPoList);
            }
            // Both messages can appear for one request and either cancels it; the log records
            // above are written whether or not it is cancelled.
            if (alterNumberList.size() > 0) {
                //资产编码%s非本期新增，不能做反审核、删除操作
                this.getView().showMessage(String.format(ResManager.loadKDString("资产编码%s非本期新增，不能做反审核、删除操作", "FaCurCardFinEditPlugin_22", "fi-fa-formplugin"), alterNumberList.toString()));
                args.setCancel(true);
            }
            if (needRefreshNumberList.size() > 0) {
                //资产编码%s数据不存在或者被修改，请刷新重试。
                this.getView().showMessage(String.format(ResManager.loadKDString("资产编码%s数据不存在或者被修改，请刷新重试。", "FaCurCardFinEditPlugin_25", "fi-fa-formplugin"), needRefreshNumberList.toString()));
                args.setCancel(true);
            }
        } catch (Exception e) {
            // Failures anywhere above end here, so the operation goes ahead unless cancel had
            // already been set.
            logger.error("illegal:" + ThrowableHelper.toString(e));
        }
    }

}
