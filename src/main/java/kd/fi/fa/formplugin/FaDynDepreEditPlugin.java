/*
 * Lets the user edit which real asset cards belong to the dynamic depreciation scheme of the asset
 * book whose id arrives as the custom parameter "bookid". On a new form it copies org,
 * depreciation use and start period from the book and loads the cards already stored in
 * fa_card_dynamic for this scheme into the grid. Picking cards in the realcard F7 narrows the
 * list, caches the target row, and fills the returned cards into the grid in the close callback.
 * Save compares the grid with the stored records, validates the book and any added or removed
 * cards, then deletes and inserts records and updates financial cards inside one transaction.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Form plugin that reads book data by id, keeps the grid filling position in the page cache, and
 * persists only the difference between grid and database on save.
 */
public class FaDynDepreEditPlugin extends AbstractFormPlugin {

    /**
     * Action id tying the realcard F7 close callback to the handling branch in closedCallBack.
     */
    private static final String CALLBACK_REALCARD_F7 = "callbackrealcardf7";

    /**
     * Page cache key for the grid row where fillEntries starts writing; fillEntries parses it with
     * Integer.parseInt, so it must be set before any fill.
     */
    private static final String CACHE_ROW_INDEX = "cache_rowIndex";

    /**
     * Entity holding dynamic card records; this scheme's rows are those with entityname
     * fa_dyndepre and changebillid equal to the book id.
     */
    public static final String ENTITYNAME_CARD_DYNAMIC = "fa_card_dynamic";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 读取账簿信息，并设置到基本信息
        Object bookid = this.getView().getFormShowParameter().getCustomParam("bookid");
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "org,depreuse,startperiod",
            new QFilter("id", "=", bookid).toArray());
        Object orgid = book.get("org");
        Object depreuseid = book.get("depreuse");
        Object startPeriodId = book.get("startperiod");
        IDataModel model = this.getModel();
        model.setValue("org", orgid);
        model.setValue("depreuse", depreuseid);
        model.setValue("startperiod", startPeriodId);

        // 读取折旧方案已有的动态卡片，填充到分录
        DynamicObjectCollection changeRecords = QueryServiceHelper.query(ENTITYNAME_CARD_DYNAMIC, "realcard",
            new QFilter[] {new QFilter("entityname", "=", "fa_dyndepre"), // 动态折旧方案
                new QFilter("changebillid", "=", bookid)});
        // Collecting into a set drops duplicate cards before the grid is filled.
        Set<Object> realcardidset = changeRecords.stream().map(v -> v.get("realcard")).collect(Collectors.toSet());
        // Start at row 0 so the stored cards fill the grid from its first row.
        getPageCache().put(CACHE_ROW_INDEX, "0");
        fillEntries(realcardidset);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit realcardEdit = this.getView().getControl("realcard");
        realcardEdit.addBeforeF7SelectListener(this::realcardF7Filter);
        addItemClickListeners("toolbarap");
    }

    /**
     * Adds filters to the realcard F7 list: it offers initial financial cards (bizperiod 0) of
     * this org, use and book, minus cards already in the grid and cards this book has under other
     * dynamic entity names, and only those in READY status.
     */
    @SuppressWarnings("rawtypes")
    private void realcardF7Filter(BeforeF7SelectEvent evt) {
        // 选中初始化成功的卡片（在关闭回调中使用）+已选中的卡片+当期有其它动态折旧
        evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CALLBACK_REALCARD_F7));
        // 缓存当前填充真实卡片的目标行，在from回调中使用
        getPageCache().put(CACHE_ROW_INDEX, evt.getRow() + "");
        // 读取组织、使用、账簿，过滤卡片
        IDataModel model = this.getModel();
        Object orgid = ((DynamicObject)model.getValue("org")).get("id");
        Object depreUseId = ((DynamicObject)model.getValue("depreuse")).get("id");
        Object bookid = this.getView().getFormShowParameter().getCustomParam("bookid");
        ((DynamicObject)model.getValue("startperiod")).getDate("begindate");

        // 过滤出来已经选择的
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // 已选中卡片的真实卡片id集合
        Set<Object> realCardIdSet_selected = entryEntity.stream().map(v -> v.get("realcard.id")).filter(v -> v != null)
            .collect(Collectors.toSet());

        // 过滤出初始化成功的卡片，其真实卡片的id集合
        DynamicObjectCollection initFinCards = QueryServiceHelper.query("fa_card_fin", "realcard.masterid",
            new QFilter[] {new QFilter("org", "=", orgid), new QFilter("depreuse", "=", depreUseId),
                new QFilter("assetbook", "=", bookid), new QFilter("bizperiod", "=", 0L)});
        // These are master ids of the real cards behind the initial financial cards.
        Set<Object> initMasterIdSet = initFinCards.stream().map(v -> v.get("realcard.masterid"))
            .collect(Collectors.toSet());

        // 当前本账簿 有其它有动态折旧的卡片,过滤其它方案、本方案的未保存数据
        DynamicObjectCollection dynCards = QueryServiceHelper.query(ENTITYNAME_CARD_DYNAMIC, "realcard.id",
            new QFilter[] {new QFilter("assetbook", "=", bookid),
                new QFilter("entityname", "!=", "fa_dyndepre")});
        // 有其它动态折旧
        Set<Object> dynCardIdSet = dynCards.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());
        // 将这些过滤掉
        realCardIdSet_selected.addAll(dynCardIdSet);

        // Example: initial ids {1,2,3}, grid holds 2, another scheme holds 3, so the F7 lists only
        // id 1.
        initMasterIdSet.removeAll(realCardIdSet_selected);
        QFilter filter = new QFilter("id", "in", initMasterIdSet);
        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        // The conditions are appended to the list's own filter collection rather than replacing
        // it.
        filters.add(filter);
        filters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Other callbacks on this form are passed over by this branch.
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALLBACK_REALCARD_F7)) {
            Object returnData = evt.getReturnData();
            // The instanceof check also skips a null or any other return value, so closing the
            // list without a selection leaves the grid unchanged.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnData;
                // 所有的真实卡片id主键值
                Set<Object> realCardIds = new HashSet<>();
                for (ListSelectedRow row : returnDataList) {
                    // The list was filtered on id, so each primary key is a real card id.
                    realCardIds.add(row.getPrimaryKeyValue());
                }
                fillEntries(realCardIds);
            }

        }
    }

    /**
     * 填充分录
     *
     * @param realCardIds
     */
    private void fillEntries(Set<Object> realCardIds) {
        // Writes one card per row starting at the cached index, overwriting existing rows and
        // inserting new rows once past the original row count. Example: 2 rows, cached index 1,
        // three ids: the first overwrites row 1, the next two are inserted at rows 2 and 3. Row
        // order follows the set's iteration order.
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("entryentity");
        int startIndex = Integer.parseInt(getPageCache().get(CACHE_ROW_INDEX));
        // Values are set between beginInit and endInit, and updateView afterwards redraws the grid
        // with them.
        model.beginInit();
        for (Object realCardId : realCardIds) {
            if (startIndex >= entryRowCount) {
                // insertEntryRow returns the new row's index, which the next setValue writes to.
                startIndex = model.insertEntryRow("entryentity", startIndex);
            }
            model.setValue("realcard", realCardId, startIndex);
            startIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the save toolbar item is handled; it reads the book again so the checks use its
        // stored state.
        if ("save".equalsIgnoreCase(itemKey)) {
            // 读取基本信息，进行校验
            Object bookid = this.getView().getFormShowParameter().getCustomParam("bookid");
            DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook",
                "org,depreuse,startperiod,curperiod,status", new QFilter("id", "=", bookid).toArray());
            Long orgId = book.getLong("org");
            Long depreuseId = book.getLong("depreuse");
            Long startperiodId = book.getLong("startperiod");
            Long curperiodId = book.getLong("curperiod");
            String status = book.getString("status");
            // Status C means the book has finished initialization, per the message, and the save
            // is refused.
            if (status.equals("C")) {
                throw new KDBizException(
                    ResManager.loadKDString("对应账簿已结束初始化，不允许操作", "FaInitFinListPlugin_1", "fi-fa-formplugin", new Object[0]));
            }
            // Saving is only allowed while the book's current period is still its start period.
            if (startperiodId.longValue() != curperiodId.longValue()) {
                throw new KDBizException(ResManager.loadKDString("当前期间不等于启用期间，不能操作。",
                    "FaDynDepreEditPlugin_3", "fi-fa-formplugin", new Object[0]));
            }

            // 校验折旧汇总数据
            if (FaDepreUtil.hasVoucher(orgId, depreuseId, curperiodId, true)) {
                // Refused when depreciation summaries of the current or later periods already have
                // vouchers.
                throw new KDBizException(
                    ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_0", "fi-fa-business", new Object[0]));
            }

            // 收集原数据，找出差异部分
            // 数据库已经存在的真实卡片id集合
            DynamicObjectCollection oldDynCards = QueryServiceHelper.query(ENTITYNAME_CARD_DYNAMIC, "realcard",
                new QFilter[] {new QFilter("entityname", "=", "fa_dyndepre"),
                    new QFilter("changebillid", "=", bookid)});
            // Cards stored for this scheme, keyed by changebillid equal to the book id.
            Set<Object> realCardPkSetInDb =
                oldDynCards.stream().map(v -> v.get("realcard")).collect(Collectors.toSet());

            // 当前界面录入的真实卡片id集合
            IDataModel model = this.getModel();
            int entryRowCount = model.getEntryRowCount("entryentity");
            // Blank grid rows give a null or 0 card id and are skipped, so they are never saved.
            Set<Object> realCardPkSetInput = new HashSet<>(entryRowCount, 1);
            for (int i = 0; i < entryRowCount; i++) {
                Object realCardPK = model.getValue("realcard_id", i);
                if (realCardPK != null && !"0".equals(realCardPK.toString())) {
                    realCardPkSetInput.add(realCardPK);
                }
            }
            // Deleted means stored but no longer in the grid; added means in the grid but not
            // stored. Example: stored {1,2}, grid {2,3}: deleted {1}, added {3}.
            Set<Object> realCardPkSetDeleted = new HashSet<>(realCardPkSetInDb);
            realCardPkSetDeleted.removeAll(realCardPkSetInput);

            // 保存前校验：后续业务
            DynamicObject org = (DynamicObject)model.getValue("org");
            DynamicObject startperiod = (DynamicObject)model.getValue("startperiod");
            // 删除的卡片：校验后续业务
            if (realCardPkSetDeleted.size() > 0) {
                // Subsequent business is checked from the start period's begin date.
                Date begindate = startperiod.getDate("begindate");
                // 执行后续单据校验
                FutureBizChecker futureBizChecker =
                    new FutureBizChecker(null, org.getPkValue(), realCardPkSetDeleted, begindate);
                futureBizChecker.setCompDate4EndDate(false);
                Optional<String> checkResult = futureBizChecker.check();
                // Any finding aborts the save before any database write.
                if (checkResult.isPresent()) {
                    String msg = String.format(ResManager.loadKDString("删除的卡片存在后续业务，不允许操作：%s", "FaDynDepreEditPlugin_0",
                        "fi-fa-formplugin", new Object[0]), checkResult.get());
                    throw new KDBizException(msg);
                }
            }
            // 新增的卡片：校验后续业务
            Set<Object> realCardPkSetNewInput = new HashSet<>(realCardPkSetInput);
            realCardPkSetNewInput.removeAll(realCardPkSetInDb);
            if (realCardPkSetNewInput.size() > 0) {
                Date begindate = startperiod.getDate("begindate");
                // 执行后续单据校验
                FutureBizChecker futureBizChecker =
                    new FutureBizChecker(null, org.getPkValue(), realCardPkSetNewInput, begindate);
                futureBizChecker.setCompDate4EndDate(false);
                Optional<String> checkResult = futureBizChecker.check();
                if (checkResult.isPresent()) {
                    String msg = String.format(ResManager.loadKDString("新增的卡片存在后续业务，不允许操作：%s", "FaDynDepreEditPlugin_0",
                        "fi-fa-formplugin", new Object[0]), checkResult.get());
                    throw new KDBizException(msg);
                }
            }

            // 无差异 不执行任何操作
            if (realCardPkSetDeleted.size() == 0 && realCardPkSetNewInput.size() == 0) {
                // With no difference nothing is written and the method returns before opening a
                // transaction or refreshing.
                getView().showSuccessNotification(ResManager.loadKDString("无须保存，没有变化数据",
                    "FaDynDepreEditPlugin_5", "fi-fa-formplugin", new Object[0]));
                return;
            }

            // Every write below runs in one transaction; commit comes only after all steps
            // succeed, and any throwable marks it for rollback and is rethrown.
            try (TXHandle h = TX.required("saveFaCardDynamic")) {
                try {
                    // 处理删除的卡片
                    if (realCardPkSetDeleted.size() > 0) {
                        SqlBuilder delSql = new SqlBuilder();
                        // The delete is filtered by this scheme's entity name and book, the form's
                        // depreciation use id and the deleted real card ids.
                        Object depreUseId = model.getValue(Fa.id("depreuse"));
                        delSql.append("delete FROM t_fa_card_dynamic WHERE ", new Object[0])
                            .append(" fdepreuseid = ?", new Object[] {depreUseId})
                            .append(" and fentityname = ?", new Object[] {"fa_dyndepre"})
                            .append(" and fchangebillid = ?", new Object[] {bookid})
                            .appendIn(" and frealcardid ", realCardPkSetDeleted.toArray());
                        DB.execute(FaConstants.faDBRoute, delSql);
                    }

                    // 处理新增的卡片
                    List<DynamicObject> dynamicCards = new ArrayList<>(realCardPkSetNewInput.size());
                    // New records are built from the entity metadata, one per added card.
                    MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITYNAME_CARD_DYNAMIC);
                    for (Object realCardPk : realCardPkSetNewInput) {
                        DynamicObject dynamicCard = new DynamicObject(type);
                        dynamicCard.set("realcard", realCardPk);
                        dynamicCard.set("assetbook", bookid);
                        dynamicCard.set("depreuse", model.getValue("depreuse"));
                        dynamicCard.set("date", startperiod.getDate("beginDate"));
                        dynamicCard.set("entityname", "fa_dyndepre");
                        // Storing the book id in changebillid is what lets the form load and diff
                        // these records later.
                        dynamicCard.set("changebillid", bookid);
                        dynamicCards.add(dynamicCard);
                    }
                    // 处理动态卡片财务信息
                    IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
                    String[] selectFields = {"isneeddepre"};
                    // Financial cards are processed for both added and removed cards, for the
                    // current period and this depreciation use.
                    Set<Object> realCardPkSetCopy = new HashSet<>(realCardPkSetDeleted.size() + realCardPkSetNewInput.size());
                    realCardPkSetCopy.addAll(realCardPkSetDeleted);
                    realCardPkSetCopy.addAll(realCardPkSetNewInput);
                    if (realCardPkSetCopy.size() > 0) {
                        // The handler from getDyFinHandler sets isneeddepre to true on each card
                        // it is given; selectFields names that same field.
                        fCardDao.copyFinCards(curperiodId, depreuseId, realCardPkSetCopy.toArray(), getDyFinHandler(),
                            selectFields, null);
                    }

                    if (dynamicCards.size() > 0) {
                        SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
                    }

                    // Commit follows the delete, financial card call and insert, so a failure in
                    // any of them undoes all three.
                    h.commit();

                    getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FaDynDepreEditPlugin_1",
                        "fi-fa-formplugin", new Object[0]));
                } catch (Throwable e) {
                    // 出错时回滚事务
                    h.markRollback();
                    throw e;
                }
            }

            // Refresh runs only after a committed save, reloading the form from the stored
            // records.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Adapts updateFinHandler to the handler interface that copyFinCards takes.
     */
    private IBizSetCardDataHandler getDyFinHandler() {
        return card -> {
            updateFinHandler(card);
        };
    }

    /**
     * Marks the given financial card as needing depreciation.
     */
    private void updateFinHandler(DynamicObject card) {
        card.set("isneeddepre", Boolean.TRUE);
    }

    /**
     * Only delegates to the base class; no field changes are handled here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

}
