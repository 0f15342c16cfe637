/*
 * Validates the real asset cards picked in a list selector opened from a parent bill, and filters
 * that list through a filter grid. When a registered button is clicked or a row is double-clicked,
 * the checks depend on the parent bill's entity. For entities keyed in specialMap, each card must
 * be returned by FaUtils.getCurRealCard for the bill's date and org, and impairment and merge
 * bills run extra checks first. For depreciation adjustment bills, the finance card rules apply
 * and cards already adjusted are rejected. Any failure shows a message and cancels the action. The
 * grid's condition, built against fa_card_real_base, is added to the list's query filters, and the
 * grid's column list is pruned of hideFilterField entries on creation.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreAdjustUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaRealCardF7Plugin extends AbstractListPlugin {

    private final static String ENTITYNAME = "fa_card_real_base";
    /**
     * Maps each parent bill entity to the field that holds its business date; the keys are the
     * bills that get the period check, and getDate reads the date through this map.
     */
    private static final Map<String, String> specialMap = new HashMap<String, String>();
    static {
        specialMap.put("fa_clearbill", "cleardate");
        specialMap.put("fa_clearapplybill", "cleardate");
        specialMap.put("fa_change_dept", "changedate");
        specialMap.put("fa_dispatch", "dispatchdate");
        specialMap.put("fa_dispatch_in", "dispatchdate");
        specialMap.put("fa_recalculate", "bizdate");
        specialMap.put("fa_asset_devalue", "businessdate");
        specialMap.put("fa_assetsplitbill", "splitdate");
        specialMap.put("fa_workload_batch", "date");
        specialMap.put("fa_workload", "date");
        specialMap.put("fa_mergebill", "mergedate");
    }

    /**
     * Field names removed from the filter grid's column list in afterCreateNewData.
     */
    private static final Set<String> hideFilterField = new HashSet<String>(16);
    static {
        hideFilterField.add("srcbillnumber");
        hideFilterField.add("org.number");
        hideFilterField.add("org.name");
        hideFilterField.add("billstatus");
        hideFilterField.add("sourceentryid");
        hideFilterField.add("picturefield");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both buttons makes beforeClick validate the selection for each, and click
        // rebuild the grid filter.
        this.addClickListeners("querybtn", "btnok");
    }

    private Set<String> getSpecialEntity() {
        return specialMap.keySet();
    }

    /**
     * Callers reach this only after confirming that the parent entity is a key of specialMap.
     */
    private Date getDate(IDataModel parentModel) {
        String entity = parentModel.getDataEntityType().getName();
        return (Date)parentModel.getValue(specialMap.get(entity));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        boolean checkRes = checkRealCard();
        // Cancelling stops the button's action whenever any selected card fails validation.
        evt.setCancel(!checkRes);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        boolean checkRes = checkRealCard();
        evt.setCancel(!checkRes);
    }

    /**
     * Resolves the parent model through the parent page id without its plugins and returns false
     * at the first failing check, after that check has shown its own message. It returns true when
     * the parent is null or its entity needs no check.
     */
    private boolean checkRealCard() {
        IDataModel parentModel =
            getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()).getModel();
        if (parentModel != null) {
            String parentEntity = parentModel.getDataEntityType().getName();
            if (getSpecialEntity().contains(parentEntity)) {
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Keys are cast to Long to feed the lookups, while the row collection is iterated
                // again to report card numbers.
                Set<Long> cardIds = new HashSet<Long>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    cardIds.add((Long)row.getPrimaryKeyValue());
                }
                // check 动作
                Date date = this.getDate(parentModel);
                long orgId = (Long)parentModel.getValue("org_id");

                Iterator<ListSelectedRow> it = selectedRows.iterator();
                ListSelectedRow currRow = null;
                StringBuilder sb = new StringBuilder();
                int errCount = 0;

                // 减值单：校验卡片是否可做减值
                Set<Long> existCards = new HashSet<Long>(3);
                // For impairment bills, any selected card not returned by FaUtils.getDecValCard is
                // reported; selecting A, B and C where only B qualifies gives errCount 2 and the
                // text "A、C".
                if ("fa_asset_devalue".equalsIgnoreCase(parentEntity)) {
                    existCards = FaUtils.getDecValCard(parentModel.getDataEntity(), orgId, false, cardIds);
                    while (it.hasNext()) {
                        currRow = it.next();
                        if (!existCards.contains(currRow.getPrimaryKeyValue())) {
                            errCount++;
                            if (sb.length() > 0) {
                                sb.append("、");
                            }
                            sb.append(currRow.getNumber());
                        }
                    }
                    if (sb.length() > 0) {
                        FaUtils.showErrorNoDevRealCardMsg(errCount, sb.toString(), null, this.getView());
                        return false;
                    }
                } else if ("fa_mergebill".equalsIgnoreCase(parentEntity)) {
                    // 合并卡片单 卡片合并 限制
                    if (!mergeCardCheck(cardIds)) {
                        return false;
                    }
                }

                // 判断是否处于期间内
                existCards = FaUtils.getCurRealCard(date, orgId, false, cardIds);
                it = selectedRows.iterator();
                currRow = null;
                sb = new StringBuilder();
                errCount = 0;
                while (it.hasNext()) {
                    currRow = it.next();
                    if (!existCards.contains(currRow.getPrimaryKeyValue())) {
                        errCount++;
                        if (sb.length() > 0) {
                            sb.append("、");
                        }
                        sb.append(currRow.getNumber());
                    }
                }
                if (sb.length() > 0) {
                    FaUtils.showErrorRealCardMsg(errCount, sb.toString(), null, this.getView());
                    return false;
                }
            }

            // Depreciation adjustment bills are not keys of specialMap, so only the checks below
            // apply to them.
            if ("fa_depreadjustbill".equals(parentEntity)) {
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Raw primary keys are used so they match the realcard values the query returns.
                Map<Object, String> cardId2Number = new HashMap<>(selectedRows.size());
                for (ListSelectedRow row : selectedRows) {
                    cardId2Number.put(row.getPrimaryKeyValue(), row.getNumber());
                }
                Object orgPk = ((DynamicObject)parentModel.getValue("org")).getPkValue();
                Object depreUsePk = ((DynamicObject)parentModel.getValue("depreuse")).getPkValue();
                Object periodPk = ((DynamicObject)parentModel.getValue("period")).getPkValue();
                // Finance card rules come first; the repeat-adjustment check runs only when every
                // card has passed them.
                String checkMsg = checkFinCardByDepreAdjust(orgPk, depreUsePk, periodPk, cardId2Number);
                if (checkMsg != null) {
                    getView().showErrorNotification(checkMsg);
                    return false;
                }

                // 已经做了折旧调整的卡片的 不能重复调整
                String msg = FaDepreAdjustUtils.getAlreadyDepAdjustCardMsg(orgPk, depreUsePk, periodPk, cardId2Number.keySet());
                if (msg != null) {
                    getView().showErrorNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks for fa_card_fin rows for the org, depreciation use and period with isneeddepre false,
     * nonzero monthdepre, a method outside type "5" and one of the selected real cards. Each
     * selected card without such a row is reported by number, and null is returned when every card
     * qualifies.
     */
    protected static String checkFinCardByDepreAdjust(Object orgId, Object depreUseId, Object periodId,
        Map<Object, String> cardId2Number) {
        // 对折旧调整单支持维度进行限制：必须是已计提折旧，折旧不为0，必须不是工作量法。
        Set<Object> depreMethodIds = FaUtils.getDepreMethodByType("5");// 工作量法
        QFilter[] filters = new QFilter[] {new QFilter("depreuse", "=", depreUseId),
            new QFilter("org", "=", orgId), new QFilter("bizperiod", "=", periodId),
            new QFilter("isneeddepre", "=", Boolean.FALSE), new QFilter("monthdepre", "!=", 0),
            new QFilter("depremethod", "not in", depreMethodIds),
            new QFilter("realcard", "in", cardId2Number.keySet())};
        DataSet dataSet = QueryServiceHelper.queryDataSet("FaRealCardF7.checkFinCardByDepreAdjust",
            "fa_card_fin", "realcard", filters, null);
        Set<Object> realCards = new HashSet<>(cardId2Number.size());
        while (dataSet.hasNext()) {
            realCards.add(dataSet.next().get("realcard"));
        }
        dataSet.close();
        Set<String> numbers = new HashSet<>(cardId2Number.size());
        for (Entry<Object, String> entry : cardId2Number.entrySet()) {
            // Set.add returns true only for keys not already present, so this collects the cards
            // that lack a qualifying row; for example, selecting {1:"A", 2:"B"} with a row only
            // for 1 gives {"B"}.
            if (realCards.add(entry.getKey())) {
                numbers.add(entry.getValue());
            }
        }
        // Because the numbers come from a HashSet, their order in the message is not fixed.
        if (numbers.isEmpty()) {
            return null;
        }
        // 必须是已计提折旧，折旧不为0，必须不是工作量法。
        return String.format(ResManager.loadKDString("已计提折旧且折旧额不为0、非工作量法的卡片才能做折旧调整单。不满足要求卡片编码：%s",
            "FaRealCardF7Plugin_2", "fi-fa-opplugin", new Object[] {}), String.join("、 ", numbers));
    }

    /**
     * An empty selection passes. Otherwise three checks run in order: lease-sourced cards, then
     * finding the finance cards, then comparing periods with the main asset book.
     */
    private boolean mergeCardCheck(Set<Long> cardIds) {
        if (cardIds.isEmpty()) {
            return true;
        }
        // 判断卡片是否变更为租赁合同管理的卡片
        IFormView view = this.getView();
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", Fa.comma("number", "sourceflag"),
            new QFilter[] {new QFilter("id", QCP.in, cardIds)});
        StringBuilder leaseContractCard = new StringBuilder();
        int i = 0;
        List<String> leaseFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
        for (DynamicObject realCard : realCards) {
            String sourceFlag = realCard.getString("sourceflag");
            if (leaseFlag.contains(sourceFlag)) {
                if (leaseContractCard.length() > 0) {
                    leaseContractCard.append("、");
                }
                leaseContractCard.append(realCard.getString("number"));
                i++;
            }
        }
        if (i > 0) {
            FaUtils.showErrorIsLeaseContractCardMsg(i, leaseContractCard.toString(), null, view);
            return false;
        }
        // 判断是否已经进行了当前期间
        String finField = Fa.comma(new String[] {"number", "period", "org"});
        // Only finance card rows whose endperiod equals 99999999999L are read; rows with any other
        // end period are ignored.
        DynamicObjectCollection finCards =
            QueryServiceHelper.query("fa_card_fin", finField, new QFilter[] {new QFilter("realcard", QCP.in, cardIds),
                new QFilter("endperiod", QCP.equals, FaUtils.MAX_END_PERIOD)});
        if (finCards.isEmpty()) {
            // 异常点 未找到财务卡片
            view.showErrorNotification(ResManager.loadKDString("根据实物卡片找不到财务卡片", "FaRealCardF7Plugin_0",
                "fi-fa-opplugin", new Object[] {}));
            return false;
        }
        // Only the first finance card's org is used to look up the main asset book.
        Long orgId = null;
        Map<String, Long> number2BizPeriodIdMap = new HashMap<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            if (orgId == null) {
                orgId = finCard.getLong("org");
            }
            // putIfAbsent keeps the first period seen for each card number when several rows share
            // that number.
            number2BizPeriodIdMap.putIfAbsent(finCard.getString("number"), finCard.getLong("period"));
        }

        String assetField = Fa.comma("curperiod");
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", assetField,
            new QFilter[] {new QFilter("org", QCP.equals, orgId), new QFilter("ismainbook", QCP.equals, true)});
        if (assetBook == null) {
            // 异常点 未找到主账簿
            view.showErrorNotification(ResManager.loadKDString("核算组织没有主账簿", "FaRealCardF7Plugin_1",
                "fi-fa-opplugin", new Object[] {}));
            return false;
        }
        long curPeriodId = assetBook.getLong("curperiod");
        List<String> numbers = new ArrayList<>(number2BizPeriodIdMap.size());
        for (Entry<String, Long> num2Period : number2BizPeriodIdMap.entrySet()) {
            // A card is rejected when the book's current period id is at most the card's period
            // id; with a current period of 202, a card at 202 is rejected and one at 201 passes.
            if (curPeriodId <= num2Period.getValue()) {
                numbers.add(num2Period.getKey());
            }
        }
        if (!numbers.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String number : numbers) {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(number);
            }
            FaUtils.showErrorIsCurPeriodCardMsg(numbers.size(), sb.toString(), null, view);
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        QFilter qFilter = this.getFilterGridFilter();
        // The view is refreshed only when the grid yields a filter; setFilter applies that same
        // filter.
        if (qFilter != null) {
            getView().updateView();
        }
    }

    /**
     * Builds a filter from the grid's current condition using fa_card_real_base metadata; both
     * callers handle a null result.
     */
    private QFilter getFilterGridFilter() {
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("fa_card_real_base"),
            filterCondition);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = this.getFilterGridFilter();
        if (qFilter != null) {
            List<QFilter> qFilters = e.getQFilters();
            // Appends rather than replaces, so the grid condition narrows the list's existing
            // filters.
            qFilters.add(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ENTITYNAME);
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
        for (int i = 0; i < cols.size(); i++) {
            Map<String, Object> col = cols.get(i);
            String fieldName = (String)col.get("fieldName");
            if (hideFilterField.contains(fieldName)) {
                // The index steps back after each removal so the element shifted into position i
                // is still checked, even when two hidden fields are adjacent.
                cols.remove(i);
                i--;
            }
        }
        // Sets the pruned columns and the entity on the grid that getFilterGridFilter later reads.
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        filterGrid.setFilterColumns(cols);
        filterGrid.setEntityNumber(ENTITYNAME);
    }
}
