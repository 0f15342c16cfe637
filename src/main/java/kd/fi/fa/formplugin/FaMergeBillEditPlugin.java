/*
 * Builds and edits a bill that gathers existing asset cards as outgoing rows and totals their
 * values into incoming rows, one incoming row per asset book of the organization. For a new bill,
 * afterBindData builds the incoming rows from the organization's books and sets the merge period
 * and date. The incoming card is picked through a filtered F7, and its close callback sets a
 * page-cache flag so propertyChanged skips its own checks. Outgoing cards come from a modal list
 * opened by out_add_row; closedCallBack loads real, base real, financial and base financial cards
 * in batches and copies the same cards under every incoming row. Deleted outgoing card ids travel
 * through the page cache from beforeDeleteRow to afterDeleteRow, and each change ends by
 * re-totalling outgoing values into the incoming rows.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaMergeBillEditPlugin extends AbstractBillPlugIn {

    /**
     * Toolbar item key that itemClick answers by opening the outgoing-card list.
     */
    private static final String OUT_ADD_ROW = "out_add_row";

    /**
     * Close-callback action id for the outgoing-card list; closedCallBack turns its selection into
     * new outgoing rows under every incoming row.
     */
    private static final String CALL_BACK_REAL_CARD_FORM_OUT = "callBackRealCardFormOut";

    private static final String OUT_TOOL_BAR_AP = "out_toolbarap";

    /**
     * Close-callback action id for the incoming-card F7; closedCallBack writes the first selected
     * id into realcard.
     */
    private static final String CALL_BACK_REAL_CARD_FORM_IN = "callBackRealCardFormIn";

    /**
     * Page-cache key set to "1" just before closedCallBack writes realcard, so
     * inCardPropertyChanged treats the value as coming from the already filtered F7 and skips its
     * lease-contract and current-card checks; it is removed once the incoming rows are filled.
     */
    private static final String IN_CARD_F7_FLAG_CACHE = "inCardF7FlagCache";

    /**
     * 每次循环获取基础卡片的数量
     */
    private final static int BATCH_SELECT_NUM = 1999;

    /**
     * Properties selected when queryFinCardList loads financial cards: the amounts copied into
     * outgoing rows plus the book, depreciation purpose and business period that the
     * current-period depreciation check reads.
     */
    private static final String[] FIELD_ARR =
            new String[] {"id", "realcard", "currency", "number", "originalval", "accumdepre", "decval", "netamount",
                    "preresidualval", "preusingamount", "assetbook", "depreuse", "isneeddepre", "period", "bizperiod",
                    "endperiod", "monthdepre", "networth", "addupyeardepre", "depremethod", "assetcat", "isdynamic",
                    "monthorigvalchg", "monthdeprechg", "yearorigvalchg"};

    /**
     * 主页面缓存要删除的资产原卡 Id
     */
    private static final String OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY = "outEntryDeleteRealCardIdsKey";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValue();
    }

    /**
     * Sets the merge type to its default; afterBindData then makes the field read-only, so a new
     * bill keeps this value.
     */
    private void initValue() {
        // 合并类型默认值
        getModel().setValue("type", "1");

    }

    /**
     * Sets mergedate through FaBizUtils, passing whether the form is open as a new bill; only
     * afterBindData calls it, and only for new bills.
     */
    private void setMergeDate() {
        // 合并日期
        FaBizUtils.setDate(getView(), "mergedate", (DateEdit)this.getControl("mergedate"), false,
                getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The merge type is read-only on this form in every status, not just for new bills.
        getView().setEnable(false, new String[] {"type"});
        // 设置账簿
        DynamicObject mergeBill = this.getModel().getDataEntity();
        // org is read without a null check, so the bill must already have an organization when
        // data is bound.
        DynamicObject org = mergeBill.getDynamicObject("org");
        long orgId = org.getLong("id");
        boolean isNew =
                getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
        // Incoming rows and the date are rebuilt only for a new bill; opening a saved bill keeps
        // its stored rows.
        if (isNew) {
            setAssetBook(orgId);
            setMergeDate();
        }
        // A non-null message from the organization/book period check is shown as a notification
        // only; the form stays usable.
        final String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId);
        if (msg != null) {
            getView().showErrorNotification(msg);
        }
    }

    /**
     * Replaces all incoming rows with one row per asset book of the organization, in the order the
     * helper returns the books, and sets mergeperiod to the current period of the first book whose
     * period is not null. Example: books A (period P1) and B (P2) give two rows with purposes of A
     * and B, and mergeperiod P1. A null orgId falls back to the bill's org id.
     */
    private void setAssetBook(Long orgId) {
        DynamicObject mergeBill = getModel().getDataEntity(true);
        if (orgId == null) {
            orgId = mergeBill.getLong(Fa.id("org"));
        }
        List<DynamicObject> bookList = FaBizUtils.loadAssetBookByOrgOrder(orgId);
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        // Clearing first means repeated calls never add to rows left from before.
        inEntryEntity.clear();
        DynamicObject curPeriod = null;
        for (DynamicObject book : bookList) {
            DynamicObject inEntry = inEntryEntity.addNew();
            inEntry.set("indepreuse", book.getDynamicObject("depreuse"));
            if (curPeriod == null) {
                curPeriod = book.getDynamicObject("curperiod");
            }
        }
        getModel().setValue("mergeperiod", curPeriod);
        getView().updateView("inentryentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the main toolbar and the outgoing-entry toolbar report clicks to itemClick.
        addItemClickListeners("tbmain", "out_toolbarap");

        BasedataEdit org = this.getControl("org");
        // The organization F7 is narrowed by beforeF7OrgSelect each time it opens.
        org.addBeforeF7SelectListener(this::beforeF7OrgSelect);

        BasedataEdit realCardEdit = this.getView().getControl("realcard");
        // The incoming-card F7 gets its filters and close callback from beforeF7RealCardSelect
        // each time it opens.
        realCardEdit.addBeforeF7SelectListener(this::beforeF7RealCardSelect);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        String name = e.getProperty().getName();
        // Only the first change in the set is examined, so a batch change is handled by its first
        // entry.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "org":
                // 清空会计主体时清除分录数据; another org's books replace the incoming rows
                if (changeData == null || changeData.getNewValue() == null) {
                    model.deleteEntryData("inentryentity");
                    model.deleteEntryData("outentryentity");
                } else {
                    setAssetBook(null);
                }
                break;
            case "realcard":
                inCardPropertyChanged(model, changeData);
                break;
            default:
                break;
        }
    }

    /**
     * Handles a new incoming card. A cleared value blanks card data on every incoming row. A value
     * entered directly, with no F7 flag, is reset to null when its source flag marks a lease
     * contract or when checkCard does not return its id; otherwise, and always after an F7 pick,
     * the incoming rows are filled from the card.
     */
    private void inCardPropertyChanged(IDataModel model, ChangeData changeData) {
        if (changeData == null || changeData.getNewValue() == null) {
            setInEntryRealDataNull();
            return;
        }
        DynamicObject realDy = (DynamicObject)changeData.getNewValue();
        String f7Flag = getView().getPageCache().get(IN_CARD_F7_FLAG_CACHE);
        if (f7Flag == null) {
            List<String> leaseFlag = Arrays.asList("LEASECONTRACT", "INITLEASECONTRACT");
            String sourceFlag = realDy.getString("sourceflag");
            if (leaseFlag.contains(sourceFlag)) {
                // 来源于租赁合同的卡片不允许选择
                FaUtils.showErrorIsLeaseContractCardMsg(1, null, realDy, getView());
                // Setting realcard to null runs propertyChanged again with a null value, which
                // clears the incoming rows' card data.
                getModel().setValue("realcard", null);
                return;
            }
            // IN_CARD_F7_FLAG_CACHE为1时是F7选择触发了当前事件，此处跳过校验
            Set<Long> cardIds = new HashSet<>(2);
            cardIds.add(realDy.getLong("id"));
            Set<Long> existCards = checkCard(cardIds);
            // The set holds a single id, so this fails only when the current-card query did not
            // return that id.
            if (!existCards.containsAll(cardIds)) {
                FaUtils.showErrorRealCardMsg(1, null, realDy, getView());
                model.setValue("realcard", null);
                setInRealCardEntry(null);
                return;
            }
        }
        setInRealCardEntry(realDy);
        // The flag is removed only after the rows are filled; a change to null returns earlier and
        // leaves it in the cache.
        getView().getPageCache().remove(IN_CARD_F7_FLAG_CACHE);

    }

    /**
     * Blanks card, unit, amount and master id on each incoming row; financial values such as
     * infincard and the totals are left as they are.
     */
    private void setInEntryRealDataNull() {
        // 清除转入分录的实物卡片数据
        IDataModel model = getModel();
        int count = model.getEntryRowCount("inentryentity");
        for (int i = 0; i < count; i++) {
            model.setValue("inrealcard", null, i);
            model.setValue("inrealunit", null, i);
            model.setValue("inrealamount", null, i);
            model.setValue("inrealcardmasterid", null, i);
        }
        getView().updateView("inentryentity");
    }

    /**
     * Returns those of the given ids that FaUtils.getCurRealCard reports for the bill's mergedate
     * and organization; the cast expects the org id to be present.
     */
    private Set<Long> checkCard(Set<Long> cardIds) {
        Date date = (Date)this.getModel().getValue("mergedate");
        long orgId = (Long)this.getModel().getValue(Fa.id("org"));
        return FaUtils.getCurRealCard(date, orgId, true, cardIds);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("outentryentity")) {
            // The deleted rows' cards must be captured now, because once the rows are gone
            // afterDeleteRow can no longer read them.
            setBefDeleteCardPKsCache(e.getRowIndexs());
        }
    }

    /**
     * Stores the primary keys of the rows' outrealcard values in the page cache as JSON; rows
     * without a card are skipped, and a null or empty index array leaves the cache untouched.
     */
    private void setBefDeleteCardPKsCache(int[] rows) {
        if (rows == null || rows.length == 0) {
            return;
        }

        Set<Object> realCardIds = new HashSet<>();
        IDataModel model = getModel();
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject)model.getValue("outrealcard", i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
            }
        }
        String ids = SerializationUtils.toJsonString(realCardIds);
        this.getPageCache().put(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY, ids);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (entryName.equals("outentryentity")) {
            this.afterDeleteRelateCardRow();
        }

        // Totals are recomputed after a deletion from either entry.
        updateInEntryInFinData();

    }

    /**
     * Reads the ids cached by beforeDeleteRow and removes the matching outgoing rows from every
     * incoming row; with nothing cached it does nothing.
     */
    private void afterDeleteRelateCardRow() {
        if (this.getPageCache().get(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY) == null) {
            return;
        }
        Set<Object> realCardIds = SerializationUtils
                .fromJsonString(this.getPageCache().get(OUT_ENTRY_DELETE_REAL_CARD_IDS_KEY), Set.class);
        // Ids become strings so they compare with getString on the outgoing master-id field,
        // whatever numeric type the JSON parse returns.
        Set<String> ids = realCardIds.stream().map(Object::toString).collect(Collectors.toSet());
        // 从各转入分录中删除对应的转出行
        this.removeOldRows(ids);
    }

    /**
     * Walks every incoming row's outgoing entry and removes rows whose OUTREALCARDMASTERID string
     * is in values; removing through the iterator lets the collection shrink while it is walked. A
     * null or empty set does nothing.
     */
    public void removeOldRows(Set<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObjectCollection inEntry = mergeBill.getDynamicObjectCollection("inentryentity");
        for (DynamicObject in : inEntry) {
            DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
            Iterator<DynamicObject> iterator = outEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject out = iterator.next();
                String id = out.getString("OUTREALCARDMASTERID");
                if (values.contains(id)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Fills every incoming row from one incoming card: card, backup card, unit and a zero amount
     * on each row, and financial card, base currency, zero depreciated amount and master id only
     * where a financial card exists for that row's depreciation purpose. A null card clears the
     * rows instead, and the totals are recomputed at the end.
     */
    private void setInRealCardEntry(DynamicObject realDy) {
        IDataModel model = getModel();
        if (realDy == null) {
            setInEntryRealDataNull();
            return;
        }
        Set<Object> realCardPKSet = new HashSet<>();
        realCardPKSet.add(realDy.getPkValue());
        List<DynamicObject> finCardLst = FaUtils.queryFinCards(realCardPKSet);
        // Keyed by depreciation purpose; if two financial cards share a purpose, the later one in
        // the list replaces the earlier.
        Map<Long, DynamicObject> finCardMap = new LinkedHashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            Long depreUseId = finCard.getLong(Fa.id("depreuse"));
            finCardMap.put(depreUseId, finCard);
        }
        DynamicObject mergeBill = getModel().getDataEntity(true);
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        // The writes are made between beginInit and endInit, so the model takes them as
        // initialisation rather than as user edits.
        model.beginInit();
        for (int i = 0; i < inEntryEntity.size(); i++) {
            DynamicObject inEntry = inEntryEntity.get(i);
            long depreUseId = inEntry.getLong(Fa.id("indepreuse"));
            model.setValue("inrealcard", realDy, i);
            model.setValue("inrealcardbak", realDy, i);
            model.setValue("inrealunit", realDy.getDynamicObject("unit"), i);
            model.setValue("inrealamount", 0, i);
            DynamicObject finCard = finCardMap.get(depreUseId);
            if (finCard != null) {
                model.setValue("infincard", finCard, i);
                model.setValue("inbasecurrency", finCard.getDynamicObject(Fa.dot("assetbook", "basecurrency")), i);
                model.setValue("indepredamount", 0, i);
                model.setValue("inrealcardmasterid", realDy.getLong("masterid"), i);
            }
        }
        model.endInit();
        updateInEntryInFinData();
    }

    private void beforeF7OrgSelect(BeforeF7SelectEvent evt) {
        // The organization F7 lists only the ids returned for this page and the fa_mergebill form;
        // the filter is added to the list's existing filters rather than replacing them.
        List<Long> orgIds = FaPermissionUtils
                .getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_mergebill");

        QFilter qFilter = new QFilter("id", "in", orgIds);
        List<QFilter> filters =
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }

    private void beforeF7RealCardSelect(BeforeF7SelectEvent evt) {
        // Registering the close callback makes the F7 result arrive in closedCallBack under
        // CALL_BACK_REAL_CARD_FORM_IN.
        evt.getFormShowParameter()
                .setCloseCallBack(new CloseCallBack(this, CALL_BACK_REAL_CARD_FORM_IN));
        List<QFilter> filterList = getSelectCardFilter();
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        filters.addAll(filterList);
    }

    /**
     * Builds the incoming-card F7 filters: not a backup, same organization, ready status,
     * justrealcard false, and not the current incoming card or any outgoing card. It throws a
     * business exception when FaUtils finds no main book for the organization.
     */
    private List<QFilter> getSelectCardFilter() {
        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity();

        // 本地实物资产范围过滤
        List<QFilter> filterList = new ArrayList<>();
        // 排除已选择的卡片
        Set<Object> realCardIds = new HashSet<>();

        DynamicObject realCard = mergeBill.getDynamicObject("realcard");
        if (realCard != null) {
            realCardIds.add(realCard.getPkValue());
        }

        // 取出界面出资产原卡，进行过滤，过滤掉已经存在的转出卡片
        realCardIds.addAll(getOutEntryRealCardIds());

        Long orgId = mergeBill.getLong(Fa.id("org"));
        DynamicObject mainBook = FaUtils.getMainBookByOrg(orgId);
        if (mainBook == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请设置主账簿", "FaMergeBillEditPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        filterList.add(new QFilter("isbak", "=", Boolean.FALSE));
        filterList.add(new QFilter("org", "=", orgId));
        // The not-in filter is added even when the exclusion set is empty, unlike getSelectFilter.
        filterList.add(new QFilter("id", "not in", realCardIds));
        filterList.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.name()));
        filterList.add(new QFilter("justrealcard", "=", false));
        return filterList;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only out_add_row is handled; clicks on other items cause no action here.
        if (OUT_ADD_ROW.equals(evt.getItemKey())) {
            showRealCard();
        }
    }

    /**
     * Opens a modal multi-select card list whose form id is then switched to fa_realcard_listf7;
     * the selection returns to closedCallBack under CALL_BACK_REAL_CARD_FORM_OUT.
     */
    private void showRealCard() {
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        para.setCloseCallBack(new CloseCallBack(this, CALL_BACK_REAL_CARD_FORM_OUT));
        List<QFilter> filterList = getSelectFilter();

        if (!filterList.isEmpty()) {
            para.setListFilterParameter(new ListFilterParameter(filterList, null));
        }
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("fa_realcard_listf7");
        getView().showForm(para);
    }

    /**
     * Filters for the outgoing-card list: the same four fixed conditions as getSelectCardFilter,
     * with the not-in exclusion added only when there is a card to exclude; no main-book check is
     * made.
     */
    private List<QFilter> getSelectFilter() {
        IDataModel model = getModel();

        List<QFilter> rangeFilterList = new ArrayList<>();
        // 排除已选择的卡片
        Set<Object> realCardIds = new HashSet<>();

        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObject realCard = mergeBill.getDynamicObject("realcard");
        if (realCard != null) {
            realCardIds.add(realCard.getPkValue());
        }

        // 去除转出分录中已选的资产
        realCardIds.addAll(getOutEntryRealCardIds());

        if (!realCardIds.isEmpty()) {
            rangeFilterList.add(new QFilter("id", "not in", realCardIds));
        }

        long orgId = mergeBill.getLong(Fa.id("org"));
        rangeFilterList.add(new QFilter("isbak", "=", Boolean.FALSE));
        rangeFilterList.add(new QFilter("org", "=", orgId));
        rangeFilterList.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.name()));
        rangeFilterList.add(new QFilter("justrealcard", "=", false));
        return rangeFilterList;
    }

    /**
     * Reads outgoing cards from the first incoming row only; insertSelectRow copies the same
     * selection under every incoming row, so the first row stands for all. With no incoming rows
     * the set is empty.
     */
    private Set<Object> getOutEntryRealCardIds() {
        Set<Object> realCardIds = new HashSet<>();
        DynamicObject mergeBill = getModel().getDataEntity(true);
        DynamicObjectCollection inEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        if (!inEntity.isEmpty()) {
            DynamicObject mainBookEntry = inEntity.get(0);
            DynamicObjectCollection outEntity =
                    mainBookEntry.getDynamicObjectCollection("outentryentity");

            for (DynamicObject outEntry : outEntity) {
                DynamicObject outRealCard = outEntry.getDynamicObject("outrealcard");
                if (outRealCard != null) {
                    realCardIds.add(outRealCard.getPkValue());
                }
            }

        }
        return realCardIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A null or non-list return value, such as from a dialog closed without selection, is
        // ignored.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }

        ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnData;
        if (returnDataList.isEmpty()) {
            return;
        }
        // Action ids are compared ignoring case to route the selection to the outgoing or incoming
        // path.
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALL_BACK_REAL_CARD_FORM_OUT)) {
            List<Long> realCardIds = getReturnCardIds(returnDataList);
            this.insertSelectRow(realCardIds);
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(),
                CALL_BACK_REAL_CARD_FORM_IN)) {
            // The flag must be in the cache before setValue, because inCardPropertyChanged reads
            // it while handling this change.
            getView().getPageCache().put(IN_CARD_F7_FLAG_CACHE, "1");
            // Only the first selected row is used, and realcard is set from its primary key.
            getModel().setValue("realcard", getReturnCardIds(returnDataList).get(0));
        }
    }

    private List<Long> getReturnCardIds(ListSelectedRowCollection selectList) {
        List<Long> realCardIds = new ArrayList<>();
        for (ListSelectedRow row : selectList) {
            // The cast expects the list's primary keys to be Long values.
            realCardIds.add((Long)row.getPrimaryKeyValue());
        }
        return realCardIds;
    }

    /**
     * Turns the selected card ids into outgoing rows: it loads the cards, maps each depreciation
     * purpose to its book's current period, loads financial cards filtered by that period and
     * their base records, then appends the same outgoing rows under each incoming row and
     * re-totals. An empty list does nothing.
     */
    private void insertSelectRow(List<Long> realCardIds) {
        if (realCardIds.isEmpty()) {
            return;
        }

        Map<Long, DynamicObject> realCardsMap = queryRealCardMap(realCardIds, "fa_card_real");
        List<DynamicObject> finCards = new ArrayList<>(realCardIds.size());
        // 查询财务卡片（基础财务卡片）
        long orgId = getModel().getDataEntity().getLong(Fa.id("org"));
        List<DynamicObject> allAssetBooks = FaBizUtils.loadAssetBookByOrgOrder(orgId);
        Map<Long, Long> depreUse2CurPeriodMap = new HashMap<>(allAssetBooks.size());
        for (DynamicObject assetBook : allAssetBooks) {
            // putIfAbsent keeps the first book's period when two books share a depreciation
            // purpose. Example: books for purpose D in periods P1 then P2 map D to P1.
            depreUse2CurPeriodMap.putIfAbsent(assetBook.getLong(Fa.id("depreuse")),
                    assetBook.getLong(Fa.id("curperiod")));
        }
        // Besides the returned map, this call fills finCards, which queryFinBaseCardMap needs
        // next.
        Map<Long, Map<Long, DynamicObject>> finCardsMap = getFinCardByReal(realCardIds, finCards, allAssetBooks);

        Map<Long, DynamicObject> realBaseCardsMap = queryRealCardMap(realCardIds, "fa_card_real_base");
        Map<Long, Map<Long, DynamicObject>> finBaseCardsMap = queryFinBaseCardMap(finCards);

        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObjectCollection inEntryEntity = mergeBill.getDynamicObjectCollection("inentryentity");
        for (int i = 0; i < inEntryEntity.size(); i++) {
            insertOutEntryData(realCardIds, realCardsMap, depreUse2CurPeriodMap, finCardsMap, realBaseCardsMap,
                    finBaseCardsMap, model, inEntryEntity, i);
        }

        updateInEntryInFinData();
    }

    /**
     * 行插入要转出的资产原卡
     * @param realCardIds 实物卡片
     * @param realCardsMap 实物卡片
     * @param depreUse2CurPeriodMap 账簿的当前期间
     * @param finCardsMap 折旧用途下实物卡片与财务卡片的映射关系
     * @param realBaseCardsMap 基础实物卡片
     * @param finBaseCardsMap 折旧用途下实物卡片与基础财务卡片的映射关系
     * @param model 模型
     * @param inEntryEntity 转入单据体
     * @param i 转入单据体行索引
     */
    private void insertOutEntryData(List<Long> realCardIds, Map<Long, DynamicObject> realCardsMap,
                                    Map<Long, Long> depreUse2CurPeriodMap, Map<Long, Map<Long, DynamicObject>> finCardsMap,
                                    Map<Long, DynamicObject> realBaseCardsMap, Map<Long, Map<Long, DynamicObject>> finBaseCardsMap, IDataModel model,
                                    DynamicObjectCollection inEntryEntity, int i) {
        // Making row i current lets batchCreateNewEntryRow and getEntryEntity below work on this
        // incoming row's outgoing subentry.
        model.setEntryCurrentRowIndex("inentryentity", i);
        model.beginInit();
        DynamicObject inEntry = inEntryEntity.get(i);
        DynamicObject depreUse = inEntry.getDynamicObject("indepreuse");
        Long depreUseId = depreUse.getLong("id");
        // Unboxing requires each incoming row's depreciation purpose to be among the
        // organization's books.
        long curPeriodId = depreUse2CurPeriodMap.get(depreUseId);
        DynamicObjectCollection outEntryEntity = inEntry.getDynamicObjectCollection("outentryentity");
        // Rows without a card are dropped first, so the start index points just past the remaining
        // rows. Example: 3 rows with one empty become 2; adding 2 cards puts the new rows at
        // indexes 2 and 3.
        removeNullEntry(outEntryEntity);
        int outStartIndex = outEntryEntity.size();
        model.batchCreateNewEntryRow("outentryentity", realCardIds.size());
        DynamicObjectCollection newEntryEntity = model.getEntryEntity("outentryentity");

        Map<Long, DynamicObject> real2FinCardMap = finCardsMap.get(depreUseId);
        Map<Long, DynamicObject> real2FinBaseCardMap = finBaseCardsMap.get(depreUseId);

        // Thrown when none of the selected cards has a financial card, or a base financial card,
        // under this row's depreciation purpose.
        if (real2FinCardMap == null || real2FinBaseCardMap == null) {
            throw new KDBizException(ResManager.loadKDString("转入卡片折旧用途与转出卡片折旧用途不一致，暂不支持合并。",
                    "FaMergeBillEditPlugin_1", "fi-fa-formplugin", new Object[0]));
        }
        for (Long realCardId : realCardIds) {
            // 实物卡片
            DynamicObject realCard = realCardsMap.get(realCardId);
            // 基础实物卡片
            DynamicObject realBaseCard = realBaseCardsMap.get(realCardId);
            DynamicObject finCard = real2FinCardMap.get(realCardId);
            // 基础财务卡片
            DynamicObject finBaseCard = real2FinBaseCardMap.get(realCardId);
            DynamicObject outEntry = newEntryEntity.get(outStartIndex++);
            outEntry.set("outdepreuse", depreUse);
            // 基础实物卡片
            outEntry.set("outrealcard", realBaseCard);
            // The master id written here is what removeOldRows compares against when outgoing rows
            // are deleted.
            outEntry.set("OUTREALCARDMASTERID", realCard.getLong("masterid"));
            // A card lacking either financial record for this purpose still gets an outgoing row,
            // but without currency or amounts.
            if (finCard != null && finBaseCard != null) {
                outEntry.set("outbasecurrency", finBaseCard.getDynamicObject("basecurrency"));
                // 基础财务卡片
                outEntry.set("outfincard", finBaseCard);
                BigDecimal originalVal = finCard.getBigDecimal("originalval");
                outEntry.set("outoriginalval", originalVal);

                BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                // 减去当期折旧
                long bizPeriodId = finCard.getLong(Fa.id("bizperiod"));
                // If the financial card's business period is the book's current period, this
                // month's depreciation is taken out of the accumulated amount. Example:
                // accumulated 1200 with monthly 100 in the current period gives 1100; in an
                // earlier period 1200 is kept.
                if (curPeriodId == bizPeriodId) {
                    BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");
                    accumDepre = accumDepre.subtract(monthDepre);
                }

                outEntry.set("outaccumdepre", accumDepre);

                BigDecimal decVal = finCard.getBigDecimal("decval");
                outEntry.set("outdecval", decVal);

                BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
                outEntry.set("outpreresidualval", preResidualVal);
            }
        }

        model.endInit();
    }

    /**
     * 更新转入单据体真实的资产原值、累计折旧、累计减值、预计残值
     */
    private void updateInEntryInFinData() {
        IDataModel model = getModel();
        DynamicObject mergeBill = model.getDataEntity(true);
        DynamicObjectCollection inEntry = mergeBill.getDynamicObjectCollection("inentryentity");
        if (inEntry.isEmpty()) {
            return;
        }
        // Each incoming row gets the sums of its own outgoing rows, and a row with no outgoing
        // rows gets zeros. Example: outgoing original values 1000 and 500 give an incoming
        // original value of 1500.
        for (DynamicObject in : inEntry) {
            DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
            BigDecimal originalVal = BigDecimal.ZERO;
            BigDecimal accumDepre = BigDecimal.ZERO;
            BigDecimal decVal = BigDecimal.ZERO;
            BigDecimal preResidualVal = BigDecimal.ZERO;
            for (DynamicObject out : outEntry) {
                originalVal = originalVal.add(out.getBigDecimal("outoriginalval"));
                accumDepre = accumDepre.add(out.getBigDecimal("outaccumdepre"));
                decVal = decVal.add(out.getBigDecimal("outdecval"));
                preResidualVal = preResidualVal.add(out.getBigDecimal("outpreresidualval"));
            }
            in.set("inoriginalval", originalVal);
            in.set("inaccumdepre", accumDepre);
            in.set("indecval", decVal);
            in.set("inpreresidualval", preResidualVal);
        }

        // The totals are set on the data objects directly, so the view is refreshed to show them.
        getView().updateView("inentryentity");
    }

    /**
     * Drops outgoing rows that have no card before new rows are appended; a null or empty
     * collection is left alone.
     */
    private void removeNullEntry(DynamicObjectCollection outEntryEntity) {
        if (outEntryEntity == null || outEntryEntity.isEmpty()) {
            return;
        }
        Iterator<DynamicObject> iterator = outEntryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject outEntry = iterator.next();
            DynamicObject outRealCard = outEntry.getDynamicObject("outrealcard");
            if (outRealCard == null) {
                iterator.remove();
            }

        }
    }

    /**
     * Loads the given cards of entity type entryName in batches of BATCH_SELECT_NUM ids and maps
     * each loaded card by id. The counter i counts ids added to the current set; when it reaches
     * 1999 the set is loaded and the current id starts a new set. Example: 4000 ids load as 1999,
     * 1999 and 2. Duplicate ids still count toward i, so a batch can hold fewer distinct ids; ids
     * not found are absent from the map.
     */
    private Map<Long, DynamicObject> queryRealCardMap(List<Long> realCardPKSet, String entryName) {
        Set<Long> realCardPKTemp = new HashSet<>();
        int i = 0;
        Map<Long, DynamicObject> realCardMap = new HashMap<>();

        for (Long realCardPK : realCardPKSet) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                        EntityMetadataCache.getDataEntityType(entryName));
                for (DynamicObject realCard : realCards) {
                    Long realCardId = realCard.getLong("id");
                    realCardMap.put(realCardId, realCard);
                }
                realCardPKTemp = new HashSet<>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }

        if (!realCardPKTemp.isEmpty()) {
            DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                    EntityMetadataCache.getDataEntityType(entryName));
            for (DynamicObject realCard : realCards) {
                Long realCardId = realCard.getLong("id");
                realCardMap.put(realCardId, realCard);
            }
        }

        return realCardMap;
    }

    /**
     * Loads fa_card_fin_base records using the ids of the given financial cards, batched as in
     * queryRealCardMap, and groups them by depreciation purpose and then real card id; putIfAbsent
     * keeps the first base record met for each pair.
     */
    private Map<Long, Map<Long, DynamicObject>> queryFinBaseCardMap(List<DynamicObject> finCardList) {
        Set<Long> finCardIdTemp = new HashSet<>();
        int i = 0;
        Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard = new HashMap<>(4);
        for (DynamicObject finCard : finCardList) {
            if (i == BATCH_SELECT_NUM) {
                DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardIdTemp.toArray(),
                        EntityMetadataCache.getDataEntityType("fa_card_fin_base"));
                for (DynamicObject finBaseCard : refFinBaseCards) {
                    Long realCardId = finBaseCard.getLong(Fa.id("realcard"));
                    Long depreUseId = finBaseCard.getLong(Fa.id("depreuse"));
                    Map<Long, DynamicObject> real2FinCardMap = depreUse2Real2FinCard.get(depreUseId);
                    if (real2FinCardMap == null) {
                        real2FinCardMap = new HashMap<>(finCardList.size());
                    }
                    real2FinCardMap.putIfAbsent(realCardId, finBaseCard);
                    depreUse2Real2FinCard.put(depreUseId, real2FinCardMap);
                }
                finCardIdTemp = new HashSet<>();
                finCardIdTemp.add(finCard.getLong("id"));
                i = 1;
            } else {
                finCardIdTemp.add(finCard.getLong("id"));
                i++;
            }
        }

        if (!finCardIdTemp.isEmpty()) {
            DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardIdTemp.toArray(),
                    EntityMetadataCache.getDataEntityType("fa_card_fin_base"));
            for (DynamicObject finBaseCard : refFinBaseCards) {
                Long realCardId = finBaseCard.getLong(Fa.id("realcard"));
                Long depreUseId = finBaseCard.getLong(Fa.id("depreuse"));
                Map<Long, DynamicObject> real2FinCardMap = depreUse2Real2FinCard.get(depreUseId);
                if (real2FinCardMap == null) {
                    real2FinCardMap = new HashMap<>(finCardList.size());
                }
                real2FinCardMap.putIfAbsent(realCardId, finBaseCard);
                depreUse2Real2FinCard.put(depreUseId, real2FinCardMap);
            }
        }

        return depreUse2Real2FinCard;
    }

    /**
     * 查询实物卡片的 depreuse -> realcard -> fincard 映射关系
     * @param realCardIds 实物卡片 Id
     * @param finCardLst 用于接受财务卡片
     * @param allAssetBooks 账簿
     * @return 返回 depreuse -> realcard -> fincard 的映射关系
     */
    private Map<Long, Map<Long, DynamicObject>> getFinCardByReal(List<Long> realCardIds, List<DynamicObject> finCardLst,
            List<DynamicObject> allAssetBooks) {
        // The loaded cards are added to the caller's list as well as grouped in the map;
        // putIfAbsent keeps the first card loaded for each purpose and real card pair.
        finCardLst.addAll(queryFinCardList(realCardIds, allAssetBooks));
        Map<Long, Map<Long, DynamicObject>> depreUse2Real2FinCard = new HashMap<>(4);
        for (DynamicObject finCard : finCardLst) {
            Long realCardId = finCard.getLong(Fa.id("realcard"));
            Long depreUseId = finCard.getLong(Fa.id("depreuse"));
            Map<Long, DynamicObject> real2FinCardMap = depreUse2Real2FinCard.get(depreUseId);
            if (real2FinCardMap == null) {
                real2FinCardMap = new HashMap<>(realCardIds.size());
            }
            real2FinCardMap.putIfAbsent(realCardId, finCard);
            depreUse2Real2FinCard.put(depreUseId, real2FinCardMap);
        }
        return depreUse2Real2FinCard;
    }

    /**
     * Loads fa_card_fin records whose realcard is among the ids, limited to FIELD_ARR properties
     * and batched as in queryRealCardMap, keeping only those FaUtils.filterFinCards accepts for
     * the current period of the card's own asset book.
     */
    private List<DynamicObject> queryFinCardList(List<Long> realCardIds, List<DynamicObject> allAssetBooks) {
        Set<String> fieldSet = new HashSet<>(Arrays.asList(FIELD_ARR));
        Map<Long, DynamicObject> bookMap = new HashMap<>(2);
        for (DynamicObject assetBook : allAssetBooks) {
            bookMap.put(assetBook.getLong("id"), assetBook);
        }
        // The properties come from a HashSet, so their order in the selector does not follow
        // FIELD_ARR; duplicates would be dropped.
        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards = new ArrayList<>(realCardIds.size());
        Set<Long> realCardIdTemp = new HashSet<>();
        int i = 0;
        for (Long realCardPK : realCardIds) {
            if (i == BATCH_SELECT_NUM) {
                QFilter[] filters = new QFilter[] {new QFilter("realcard", "in", realCardIdTemp)};
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
                // 按账簿当前期间过滤财务卡片
                for (DynamicObject finCard : finCards) {
                    // The lookup relies on each card's asset book being one of the organization's
                    // books passed in by the caller.
                    DynamicObject assetBook = bookMap.get(finCard.getLong(Fa.id("assetbook")));
                    boolean isRight = FaUtils.filterFinCards(assetBook.getLong(Fa.id("curperiod")), finCard);
                    if (isRight) {
                        reFinCards.add(finCard);
                    }
                }
                realCardIdTemp = new HashSet<>();
                realCardIdTemp.add(realCardPK);
                i = 1;
            } else {
                realCardIdTemp.add(realCardPK);
                i++;
            }
        }
        if (!realCardIdTemp.isEmpty()) {
            QFilter[] filters = new QFilter[] {new QFilter("realcard", "in", realCardIdTemp)};
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            // 按账簿当前期间过滤财务卡片
            for (DynamicObject finCard : finCards) {
                // Same current-period filter as in the loop, applied to the final partial batch.
                DynamicObject assetBook = bookMap.get(finCard.getLong(Fa.id("assetbook")));
                boolean isRight = FaUtils.filterFinCards(assetBook.getLong(Fa.id("curperiod")), finCard);
                if (isRight) {
                    reFinCards.add(finCard);
                }
            }
        }
        return reFinCards;
    }
}
