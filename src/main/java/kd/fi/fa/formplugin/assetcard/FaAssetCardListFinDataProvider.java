/*
 * Serves the asset card list with columns keyed "fin_xxx" whose values come from the linked
 * financial card "finentry.fincard" instead of the card itself. Filter and sort paths that start
 * with "finentry.fin_" are rewritten to "finentry.fincard." so the query reads the financial card.
 * Each page of rows then has the financial card values copied into these columns. getData stores
 * the base currencies it meets in a serialized page-cache map, and getQueryResult reads that map
 * to format amount summaries. getSummaryResults runs its own sum query on fa_asset_card for summed
 * fin_ columns.
 */
package kd.fi.fa.formplugin.assetcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AmountPrecision;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.AddUpYearDepreUtils;

public class FaAssetCardListFinDataProvider extends ListDataProvider {

    private static final String FIN_PREFIX = "fin_";
    /**
     * Evaluates to "finentry.fin_", the field-name prefix of financial columns as they appear in
     * list field names and filter properties.
     */
    private final static String ENTRY_FIN_PREFIX = "finentry.".concat(FIN_PREFIX);
    private static final String ENTRY_FIN_CARD_PROP_PREFIX = "finentry.fincard.";
    /**
     * Page-cache key for the base64-serialized map of currency id to currency object; getData
     * writes it and getQueryResult reads it.
     */
    private static final String PAGE_CACHE_CURRENCY = "fa_page_cache_currency";

    private final IFormView view;

    public FaAssetCardListFinDataProvider(IFormView view) {
        this.view = view;
    }

    @Override
    public void setListFields(List<ListField> listFields) {
        super.setListFields(listFields);
        // fin_ 开头的属性取自财务卡片基础资料，列表需要包含 finentry.fincard 字段
        boolean containsFinProp = false;
        // Field names are gathered so the check after the loop is a set lookup.
        Set<String> fieldNames = new HashSet<>(listFields.size());
        for (ListField field : listFields) {
            String fieldName = field.getFieldName();
            fieldNames.add(fieldName);
            if (fieldName.startsWith(ENTRY_FIN_PREFIX)) {
                containsFinProp = true;
            }
        }
        boolean containsFinCard = fieldNames.contains("finentry.fincard");
        // A field on the financial card is added only when a fin_ column exists and
        // "finentry.fincard" itself is not listed, because getData throws unless the row data
        // contains "finentry.fincard".
        if (containsFinProp && !containsFinCard) {
            // 列表中添加 财务卡片状态 字段
            ListField field = new ListField("fincard.billstatus");
            field.setFieldName("finentry.fincard.billstatus");
            listFields.add(field);
        }

    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 这里需要获取到财务卡片，之后在转换数据包
        DynamicObjectCollection dataRows = super.getData(start, limit);
        // 列表所有的字段
        List<ListField> listFields = getListFields();
        // 需要转换的财务的字段
        List<String> finFields = new ArrayList<>(listFields.size());
        Map<String, String> fieldKeyMap = new HashMap<>(listFields.size());
        // 处理列表字段，找到fin_的字段
        for (ListField field : listFields) {
            // The key ("fin_xxx") finds the financial property, while the field name is the row
            // property that receives the value.
            String fieldKey = field.getKey();
            if (fieldKey.startsWith(FIN_PREFIX)) {
                finFields.add(fieldKey);
                // 进行map映射处理
                String listFieldKey = field.getFieldName();
                // Key to field-name map, used when writing each copied value into the row.
                fieldKeyMap.put(fieldKey, listFieldKey);
            }
        }
        if (finFields.isEmpty()) {
            // 没有需要转换的数据，直接返回，不判断dataRows是否为空
            return dataRows;
        }
        // Checked only after fin_ columns are known to exist, so lists without them never need the
        // financial card field.
        DataEntityPropertyCollection listProperties = dataRows.getDynamicObjectType().getProperties();
        Set<String> listPropNameSet = listProperties.stream().map(IMetadata::getName).collect(Collectors.toSet());
        if (!listPropNameSet.contains(Fa.dot("finentry", "fincard"))) {
            // 列表数据中需要包含 finentry.fincard
            throw new KDBizException(ResManager.loadKDString("请在列表上配置 财务分录-财务卡片基础资料 的相关字段。",
                    "FaAssetCardListDataProvider_1",
                    "fi-fa-formplugin"));
        }
        String cacheCurrencyStr = view.getPageCache().get(PAGE_CACHE_CURRENCY);
        Map<Long, DynamicObject> cacheCurrencyMap;
        // At start 0 the map begins empty, so currencies from an earlier query are dropped; later
        // pages add to the cached map. For example, if page one holds only one currency and page
        // two holds a second, the map grows to two entries.
        if (0 != start && !StringUtils.isBlank(cacheCurrencyStr)) {
            cacheCurrencyMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheCurrencyStr);
        } else {
            cacheCurrencyMap = new HashMap<>(4);
        }
        for (DynamicObject row : dataRows) {
            DynamicObject finCard = row.getDynamicObject(Fa.dot("finentry", "fincard"));
            if (null == finCard) {
                continue;
            }
            // 财务卡片基础资料
            DynamicObjectType finCardDt = finCard.getDynamicObjectType();
            // Every fin_ column is filled for every row that has a financial card; rows without
            // one keep their own values.
            for (String fieldKey : finFields) {
                // fin_xxx -> xxx
                String finFieldKey = fieldKey.substring(FIN_PREFIX.length());
                // 校验finCard 有无 finFieldKey
                DynamicProperty property = finCardDt.getProperty(finFieldKey);
                // One missing property throws and aborts the whole page, so every fin_ key must
                // exist on the financial card type.
                if (property == null) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("财务卡片基础资料中，未找到字段[%s]，请在开发平台配置基础资料引用属性。",
                                    "FaAssetCardListDataProvider_0", "fi-fa-formplugin"),
                            finFieldKey));
                }
                Object value = finCard.get(finFieldKey);
                // 映射到列表字段
                String listFieldKey = fieldKeyMap.get(fieldKey);
                row.set(listFieldKey, value);
                // basecurrency
                // 放入缓存，在getQueryResult中设置汇总精度
                if ("basecurrency".equals(finFieldKey)) {
                    DynamicObject currency = (DynamicObject) value;
                    long currencyId = currency.getLong("id");
                    if (!cacheCurrencyMap.containsKey(currencyId)) {
                        cacheCurrencyMap.put(currencyId, currency);
                    }
                }
            }
        }
        // 累计折旧的列表字段处理
        String formId = ((ListView) view).getBillFormId();
        // Accumulated depreciation columns are adjusted on the same rows, using the bill form id
        // of the list view.
        AddUpYearDepreUtils.handleAddupYeardepreListField(dataRows, formId);
        // 币别缓存
        cacheCurrencyStr = SerializationUtils.serializeToBase64(cacheCurrencyMap);
        view.getPageCache().put(PAGE_CACHE_CURRENCY, cacheCurrencyStr);

        return dataRows;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // 过滤字段 finentry.fin_xxx，需要替换成财务卡片的字段
        QueryBuilder queryBuilder = super.getQueryBuilder();
        // Filters are changed in place on the builder's array, so the returned builder and any
        // later getQueryBuilder call carry the rewritten paths.
        QFilter[] filters = queryBuilder.getFilters();
        for (QFilter filter : filters) {
            if (filter != null) {
                String property = filter.getProperty();
                // Only properties beginning with "finentry.fin_" are rewritten; null entries in
                // the array are skipped.
                if (property.startsWith(ENTRY_FIN_PREFIX)) {
                    // finentry.fin_xx -> xx
                    String finFieldKey = property.substring(ENTRY_FIN_PREFIX.length());
                    // For example "finentry.fin_basecurrency" becomes
                    // "finentry.fincard.basecurrency".
                    filter.__setProperty(ENTRY_FIN_CARD_PROP_PREFIX + finFieldKey);
                }
            }
        }
        return queryBuilder;
    }

    @Override
    public String getOrderByExpr() {
        // 排序也是需要替换的
        String orderByExpr = super.getOrderByExpr();
        if (null != orderByExpr) {
            // replaceAll changes every occurrence, so a multi-column sort such as "finentry.fin_a
            // desc, finentry.fin_b" has each term rewritten.
            orderByExpr = orderByExpr.replaceAll(ENTRY_FIN_PREFIX, ENTRY_FIN_CARD_PROP_PREFIX);
        }
        return orderByExpr;
    }

    @Override
    public QueryResult getQueryResult() {
        QueryResult rs = super.getQueryResult();
        String cacheCurrencyStr = view.getPageCache().get(PAGE_CACHE_CURRENCY);
        Map<Long, DynamicObject> cacheCurrencyMap;
        // A blank cache gives an empty map, so every amount summary is left as the superclass
        // formatted it.
        if (StringUtils.isBlank(cacheCurrencyStr)) {
            cacheCurrencyMap = new HashMap<>(4);
        } else {
            cacheCurrencyMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(cacheCurrencyStr);
        }

        List<SummaryResult> summaryResults = rs.getSummaryResults();
        for (SummaryResult result : summaryResults) {
            NumberPrecision numberPrecision = result.getNumberPrecision();
            // Only amount summaries take currency formatting; other precisions are untouched.
            if (numberPrecision instanceof AmountPrecision) {
                // With zero or several currencies no single sign or precision fits, so the summary
                // keeps its default formatting.
                if (cacheCurrencyMap.size() != 1) {
                    // 非单一币别，不处理
                    continue;
                }
                DynamicObject currency = cacheCurrencyMap.values().iterator().next();
                String sign = currency.getString("sign");
                int precision = currency.getInt("amtprecision");
                // This is the same precision object tested above, so the settings change the
                // summary result directly.
                NumberPrecision summary = result.getNumberPrecision();
                summary.setGroupingUsed(true);
                summary.setShowSign(true);
                summary.setPrecision(precision);
                summary.setSign(sign);
                summary.setStripTrailingZeros(false);
            }
        }
        return rs;
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        // 检查字段是否需要汇总，计算汇总值
        List<SummaryResult> summaryResults = super.getSummaryResults();
        // 处理列表字段，找到fin_的字段
        List<ListField> listFields = getListFields();
        Set<String> summaryFields = new HashSet<>(listFields.size());
        for (ListField field : listFields) {
            String fieldKey = field.getKey();
            // Non-financial columns keep the sums the superclass computed.
            if (!fieldKey.startsWith(FIN_PREFIX)) {
                continue;
            }
            int summary = field.getSummary();
            // A summary value of 1 marks a column to be summed; other values are not summed here.
            if (1 == summary) {
                // 需要汇总，加入汇总字段集合
                // 列表字段： fin_xxx
                // sql查询字段：finentry.fincard.xx
                String finFieldKey = fieldKey.substring(FIN_PREFIX.length());
                // For example "fin_xxx" becomes "finentry.fincard.xxx", the path the sum query
                // selects and the alias it reads back.
                finFieldKey = ENTRY_FIN_CARD_PROP_PREFIX + finFieldKey;
                summaryFields.add(finFieldKey);
            }
        }
        if (summaryFields.isEmpty()) {
            return summaryResults;
        }
        // 加过滤条件来个汇总sql
        QFilter[] filters = this.getQueryBuilder().getFilters();
        // sum(amount) as amount, sum(qty) as qty
        String selectFields = summaryFields.stream().map(v -> String.format("sum(%1$s) as %2$s", v, v)).collect(Collectors.joining(", "));
        // The aggregate query yields a single row; an empty result leaves the superclass summaries
        // unchanged.
        DynamicObjectCollection querySumResult = QueryServiceHelper.query("fa_asset_card", selectFields, filters);
        if (querySumResult.isEmpty()) {
            return summaryResults;
        }
        // summaryResults 的字段名是 fin_ 开头，但是sql 汇总的字段是 finentry.fincard. 开头，找汇总结果需要做映射
        for (SummaryResult result : summaryResults) {
            String fieldName = result.getFieldName();
            // Only fin_ results are replaced; a fin_ result for a column not marked for summing
            // would still be looked up by its derived path.
            if (!fieldName.startsWith(FIN_PREFIX)) {
                // 忽略非财务字段
                continue;
            }
            String finFieldKey = fieldName.substring(FIN_PREFIX.length());
            String assetFinEntryFieldKey = ENTRY_FIN_CARD_PROP_PREFIX + finFieldKey;
            // The sum is read from the first row under the same path used as its alias.
            BigDecimal sumValue = querySumResult.get(0).getBigDecimal(assetFinEntryFieldKey);
            // A new precision of the same kind replaces the result's previous one with the queried
            // sum, so an amount keeps its currency formatting.
            NumberPrecision summary = result.getNumberPrecision() instanceof AmountPrecision
                    ? new AmountPrecision(sumValue) : new NumberPrecision(sumValue);
            result.setNumberPrecision(summary);
        }

        return summaryResults;
    }
}
