/*
 * Regenerates the barcodes on real asset cards (fa_card_real) and writes them back with direct
 * SQL. The upgrade button opens a confirm dialog. On Yes, confirmCallBack builds a filter from the
 * chosen cards or the organization, and upgradeAndExecuteSql commits a log row, streams the
 * matching cards into batches of 1000, and ends the log in status B or C. Each batch runs through
 * upgradeBatch, which takes numbers from the code-rule service and updates barcodes together with
 * log entries in one transaction. The old-business button instead runs oldUpgradeAndExecuteSql, which
 * repairs barcodes by their length. Both paths read the fastmode, org, realcard and type values
 * from the form at several steps, so those values act as shared state.
 */
package kd.fi.fa.inventory.barcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

import org.jbarcode.JBarcode;
import org.jbarcode.encode.EAN13Encoder;
import org.jbarcode.paint.EAN13TextPainter;
import org.jbarcode.paint.WidthCodedPainter;

/**
 * 升级表单插件
 *
 */
public class FaInvenotryBarUpgradePlugin extends AbstractFormPlugin {

    /**
     * Records the log id, failure stack traces, SQL batch errors and cards whose barcode length
     * the old path does not handle.
     */
    private static final Log logger = LogFactory.getLog(FaInvenotryBarUpgradePlugin.class);

    /** 快速模式*/
    private static final String FAST_MODE = "fastmode";

    /** 组织*/
    private static final String ORG = "org";

    /** 实物卡片*/
    private static final String REAL_CARD = "realcard";

    /** 更新范围*/
    private static final String TYPE = "type";

    /** 升级*/
    private static final String UPDATE_BTN = "updatebtn";

    /** 老业务升级*/
    private static final String OLD_UPDATE_BTN = "oldupdatebtn";

    /** 确认回调 id*/
    private static final String CONFIRM_CALL_BACK_ID = "confirmCallBack";

    /** 批量插入主表数*/
    private static final int BATCH_NUM = 1000;

    /** 路由*/
    private static final DBRoute DB_ROUTE = new DBRoute("fa");

    /** SQL 批量更新实物卡片条码*/
    private static final String UPDATE_BARCODE = "update t_fa_card_real set fbarcode = ? where fmasterid = ?;";

    /** SQL 插入升级日志分录*/
    private static final String INSERT_UPGRADE_LOG_ENTRY = "insert into t_fa_barcode_upgrade_rec(fid, fentryid, fseq, frealcardid, foldbarcode, fnewbarcode) values (?, ?, ?, ?, ?, ?);";

    /** SQL 升级失败更新日志*/
    private static final String UPDATE_LOG_ERR_STATUS = "update t_fa_barcode_upgrade_log set fstatus = 'C', fenddate = ?, ferrmsg_tag = ? where fid = ?;";

    /** SQL 升级成功更新日志*/
    private static final String UPDATE_LOG_SUCCESS_STATUS = "update t_fa_barcode_upgrade_log set fstatus = 'B', fenddate = ? where fid = ?;";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons go to click. The card picker is narrowed by realCardF7Filter so that only
        // cards allowed by the current organization can be chosen.
        this.addClickListeners(new String[] {UPDATE_BTN, OLD_UPDATE_BTN});
        ((BasedataEdit)this.getControl(REAL_CARD)).addBeforeF7SelectListener(this::realCardF7Filter);
    }

    /**
     * 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Turning fast mode on only warns the user. Fast mode draws all numbers of a batch from
        // one code rule, using one template card, so rules that read business fields would not see
        // each card.
        if (FAST_MODE.equals(propName)) {
            boolean fastMode = (boolean) this.getModel().getValue(FAST_MODE);
            if (fastMode) {
                this.getView().showMessage(
                        ResManager.loadKDString("开启高性能模式后，只会有一个编码规则生效，请不要在编码规则中取业务字段。", "FaInvenotryBarUpgradePlugin_5", "fi-fa-formplugin", new Object[0]),
                        ResManager.loadKDString("如果选择了组织，请保证组织内只有一个可用的条形码编码规则。\r\n如果未选择组织，请保证全集团只有一个可用的条形码编码规则。", "FaInvenotryBarUpgradePlugin_6", "fi-fa-formplugin", new Object[0]),
                        MessageTypes.Default
                );
            }
        } else if (ORG.equals(propName)) {
            // Clears the chosen cards when the organization changes, so no card outside the new
            // organization, which the picker would now exclude, stays selected.
            this.getModel().setValue(REAL_CARD, null);
        }
    }

    /**
     * 升级按钮点击事件
     * <p>新旧按钮使用一个事件</p>
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The new upgrade does not start here; it runs from confirmCallBack once the user accepts
        // the dialog.
        if (UPDATE_BTN.equals(key)) {
            // 升级
            boolean fastMode = (boolean) this.getModel().getValue(FAST_MODE);
            String msg;
            if (fastMode) {
                msg = ResManager.loadKDString("您已开启高性能模式，请确保有可用的编码规则。", "FaInvenotryBarUpgradePlugin_7", "fi-fa-formplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("您未开启高性能模式，升级过程可能较慢，是否继续？", "FaInvenotryBarUpgradePlugin_8", "fi-fa-formplugin", new Object[0]);
            }
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALL_BACK_ID, this));
        } else if (OLD_UPDATE_BTN.equals(key)) {
            // 旧业务升级
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // With no organization the filter stays null, which the old path passes on inside its
            // filter array.
            QFilter qorg = null;
            if (org != null) {
                qorg = new QFilter("assetunit", "=", org.getPkValue());
            }
            this.oldUpgradeAndExecuteSql(qorg);
        }
    }

    /**
     * 点击确定回调监听
     * <p>
     * 弹窗对象可以获取弹窗的类型，根据弹窗类型和返回值处理自己的业务逻辑
     * </p>
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Acts only for this form's callback id and a Yes result; any other answer leaves the data
        // untouched.
        if (CONFIRM_CALL_BACK_ID.equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            QFilter filter = null;
            MulBasedataDynamicObjectCollection realCards = (MulBasedataDynamicObjectCollection) this.getModel().getValue(REAL_CARD);
            if (null != realCards && !realCards.isEmpty()) {
                // Chosen cards take precedence over the organization; their ids come from the
                // fbasedataid_id column of the multi-basedata rows and are matched against the
                // card id.
                Object[] realCardIds = realCards.stream().map(v -> v.getLong("fbasedataid_id")).toArray();
                filter = new QFilter("id", "in", realCardIds);
            } else {
                // 如果未选择实物卡片，则按组织判断
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                if (org != null) {
                    Object orgId = org.getPkValue();
                    if (orgId != null) {
                        filter = new QFilter("assetunit", "=", orgId);
                    }
                }
            }

            // A null filter means every card that is not a backup copy and not deleted, as upgrade
            // adds those two conditions itself.
            this.upgradeAndExecuteSql(filter);
        }
    }

    /**
     * 执行升级
     */
    private void upgradeAndExecuteSql(QFilter filter) {
        // The log is committed in its own transaction before any card is touched, so a run that
        // fails later still leaves a record to mark as failed.
        long logId = this.createNewUpgradeLog();
        logger.info("创建条形码升级日志成功，返回日志id：{}", logId);
        try {
            this.upgrade(filter, logId);
            logger.info("条形码升级程序执行完毕");
        } catch (Exception e) {
            logger.error("条形码升级程序发生异常", e);
            // The full stack trace is stored in the log's error field, and the end date is set
            // alongside status C.
            String stackTrace = Fa.fetchStackTrace(e);
            Object[] param = new Object[] { new Date(), stackTrace, logId};
            // The error status is written in a new transaction so it is committed on its own
            // rather than depending on the work that just failed.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    DB.execute(DB_ROUTE, UPDATE_LOG_ERR_STATUS, param);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    throw ex;
                }
            }
            // Rethrows after logging, so the success notification below is never shown for a
            // failed run.
            throw e;
        }
        // Reached only when every batch finished; the log gets status B and an end date.
        Object[] param = new Object[] { new Date(), logId};
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.execute(DB_ROUTE, UPDATE_LOG_SUCCESS_STATUS, param);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        logger.info(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_3", "fi-fa-formplugin", new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_3", "fi-fa-formplugin", new Object[0]));
    }

    /**
     * 创建升级日志
     */
    private long createNewUpgradeLog() {
        // Status A marks the run as in progress until upgradeAndExecuteSql sets B or C.
        DynamicObject upgradeLog = BusinessDataServiceHelper.newDynamicObject("fa_barcode_upgarde_log");
        upgradeLog.set("startdate", new Date());
        upgradeLog.set("operator_id", RequestContext.get().getCurrUserId());  // 发起人
        upgradeLog.set("status", "A"); // 进行中
        upgradeLog.set("traceid", TraceIdUtil.getCurrentTraceIdString());  // 跟踪id
        // Stays 0 when no organization is chosen, and that 0 is what goes into the stored
        // parameters.
        long orgId = 0L;
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            orgId = org.getLong("id");
        }
        List<Long> realCardIdList = new ArrayList<>(0);
        MulBasedataDynamicObjectCollection realCards = (MulBasedataDynamicObjectCollection) this.getModel().getValue(REAL_CARD);
        if (null != realCards && !realCards.isEmpty()) {
            realCardIdList = realCards.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        String type = (String) this.getModel().getValue(TYPE);
        boolean fastMode = (boolean) this.getModel().getValue(FAST_MODE);
        UpgradeParam upgradeParam = new UpgradeParam(orgId, realCardIdList, type, fastMode);
        // The form values that drove this run are kept as JSON on the log, so a run can be traced
        // back to its settings.
        String upgradeParamJson = SerializationUtils.toJsonString(upgradeParam);
        upgradeLog.set("upgradeparam_tag", upgradeParamJson);
        // 持久化
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{upgradeLog});
            } catch (Exception ex) {
                // 捕获异常并标记回滚事务
                txHandle.markRollback();
                throw ex;
            }
        }
        // Returns the primary key of the saved log; later statements use it as fid of the log and
        // of every log entry.
        return upgradeLog.getLong("id");
    }



    /**
     * 完成升级
     */
    private void upgrade(QFilter filter, long logId) {
        // 汇总所有的实物卡片 id，为空则按全表来处理（按查询条件）
        List<QFilter> filterList = new ArrayList<>(3);
        // Backup copies and deleted cards are always excluded, whatever filter the caller gave.
        filterList.add(new QFilter("isbak", "=", Boolean.FALSE));
        filterList.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name()));
        if (filter != null) {
            filterList.add(filter);
        }
        // 仅查询必要字段
        String selectFields = Fa.comma("masterid", "barcode");
        DataSet realCardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_real", selectFields, filterList.toArray(new QFilter[0]), null);
        // 临时缓存
        Map<Long, String> batchCardMap = new HashMap<>(BATCH_NUM);
        // 拿一个卡片用于取编码
        DynamicObject realCardTemplate = null;
        // Type A only fills cards whose barcode is empty; any other type value regenerates the
        // barcode of every matching card.
        String type = (String) this.getModel().getValue(TYPE);
        int logEntrySeq = 1;
        for (Row row : realCardDataSet) {
            String barCode = row.getString("barcode");
            // 不是重新获取条码，跳过
            if ("A".equals(type) && StringUtils.isNotEmpty(barCode)) {
                continue;
            }
            Long masterId = row.getLong("masterid");
            // Keyed by masterid, so a masterid repeated in the query keeps only its last barcode
            // and is upgraded once.
            batchCardMap.put(masterId, barCode);
            // 随便取一张卡片
            if (realCardTemplate == null) {
                // The first kept card becomes the template, and the rule fields are set as in
                // upgradeBatch. In fast mode its organization supplies the numbers for every batch
                // of the run.
                realCardTemplate = BusinessDataServiceHelper.loadSingleFromCache(masterId, "fa_card_real");
                realCardTemplate.set("billnocoderule", "0");
                realCardTemplate.set("numberrule", "0");
                realCardTemplate.set("barcoderule", "1");
            }
            // Flushes every 1000 cards. For example, 2500 cards run as batches of 1000, 1000 and
            // 500, whose log sequences start at 1, 1001 and 2001.
            if (batchCardMap.size() >= BATCH_NUM) {
                // 按批获取条形码编码，并更新
                this.upgradeBatch(batchCardMap, realCardTemplate, logId, logEntrySeq);
                // The sequence advances by the batch size, including cards that upgradeBatch
                // skips, so entry sequence numbers can have gaps.
                logEntrySeq += batchCardMap.size();
                batchCardMap.clear();
            }
        }
        // Flushes the last partial batch. When no card matched, nothing runs and the log still
        // ends in status B with no entries.
        if (!batchCardMap.isEmpty()) {
            // 按批获取条形码编码，并更新
            this.upgradeBatch(batchCardMap, realCardTemplate, logId, logEntrySeq);
        }
    }

     /**
     * 按批获取条形码编码，并更新
     *
     * @param batchCardMap      缓存
     * @param realCardTemplate  参考编码卡片
     * @param logId             日志 id
     * @param logEntrySeq       日志分录序号
     */
    private void upgradeBatch(Map<Long, String> batchCardMap, DynamicObject realCardTemplate, long logId, int logEntrySeq) {
        boolean fastMode = (boolean) this.getModel().getValue(FAST_MODE);
        String[] batchBarCode4FastMode = null;
        Map<Object, DynamicObject> realCardMap = null;
        if (fastMode) {
            if (realCardTemplate == null) {
                throw new KDBizException(ResManager.loadKDString("用来批量取编码的卡片为null", "FaInvenotryBarUpgradePlugin_10", "fi-fa-formplugin", new Object[0]));
            }
            long assetUnitId = realCardTemplate.getLong(Fa.id("assetunit"));
            // Asks for as many numbers as there are cards in the batch in one call, all under the
            // template card's asset unit.
            batchBarCode4FastMode = CodeRuleServiceHelper.getBatchNumber("fa_card_real", realCardTemplate, String.valueOf(assetUnitId), batchCardMap.size());
            // An empty answer aborts the run; upgradeAndExecuteSql then marks the log with status
            // C.
            if (batchBarCode4FastMode == null || batchBarCode4FastMode.length == 0) {
                throw new KDBizException(ResManager.loadKDString("未从编码规则服务取到对应的条形码，请确认是否存在可用的编码规则。", "FaInvenotryBarUpgradePlugin_9", "fi-fa-formplugin", new Object[0]));
            }
        } else {
            // 查询实体数据
            DynamicObject[] realCardArr = BusinessDataServiceHelper.load(batchCardMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
            // Cards are loaded by the masterid keys and mapped by primary key for the per-card
            // lookup below.
            realCardMap = Arrays.stream(realCardArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        }
        // 参数
        List<Object[]> updateBarcodeParamList = new ArrayList<>(batchCardMap.size());
        List<Object[]> insertLogEntryParamList = new ArrayList<>(batchCardMap.size());
        // One entry id is reserved for each card up front; ids of cards skipped below are simply
        // left unused.
        long[] logEntryIds = DBServiceHelper.genLongIds("t_fa_barcode_upgrade_rec", batchCardMap.size());
        int logEntryIdIdx = 0;
        int index4FastMode = 0;
        for (Map.Entry<Long, String> entry : batchCardMap.entrySet()) {
            Long masterId = entry.getKey();
            String oldBarcode = entry.getValue();
            String newBarCode;
            // Numbers are handed out in the map's iteration order, which also fixes the order of
            // sequences in the log.
            if (fastMode && batchBarCode4FastMode != null) {
                newBarCode = batchBarCode4FastMode[index4FastMode++];
            } else {
                DynamicObject realCard = null;
                if (realCardMap != null) {
                    realCard = realCardMap.get(masterId);
                }
                // A card that did not load gets neither a barcode update nor a log entry.
                if (realCard == null) {
                    // 有可能是实物卡片被删除，DB 中遗留对应卡片上的条形码，跳过
                    continue;
                }
                realCard.set("billnocoderule", "0");
                realCard.set("numberrule", "0");
                realCard.set("barcoderule", "1");
                // 获取新的条形码
                long assetUnitId = realCard.getLong(Fa.id("assetunit"));
                // In normal mode each card gets its own number under its own asset unit, so the
                // code rule can use that card's fields.
                newBarCode = CodeRuleServiceHelper.getNumber("fa_card_real", realCard, String.valueOf(assetUnitId));
                if (StringUtils.isEmpty(newBarCode)) {
                    throw new KDBizException(ResManager.loadKDString("未从编码规则服务取到对应的条形码，请确认是否存在可用的编码规则。", "FaInvenotryBarUpgradePlugin_9", "fi-fa-formplugin", new Object[0]));
                }
            }
            // 添加到批量更新条形码列表
            updateBarcodeParamList.add(new Object[]{ newBarCode, masterId });
            // 添加到升级日志
            insertLogEntryParamList.add(new Object[] {
                    logId, logEntryIds[logEntryIdIdx++], logEntrySeq++, masterId, oldBarcode, newBarCode
            });
        }
        // The barcode updates and the log entries share one transaction, so a batch commits both
        // or neither.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 批量更新
                if (updateBarcodeParamList.size() > 0) {
                    DB.executeBatch(DB_ROUTE, UPDATE_BARCODE, updateBarcodeParamList);
                }
                // 插入升级日志
                if (insertLogEntryParamList.size() > 0) {
                    DB.executeBatch(DB_ROUTE, INSERT_UPGRADE_LOG_ENTRY, insertLogEntryParamList);
                }
            } catch (Throwable ex) {
                // 捕获异常并标记回滚事务
                txHandle.markRollback();
                logger.info(ResManager.loadKDString("升级实物卡片条形码数据错误，错误信息：", "FaInvenotryBarUpgradePlugin_2", "fi-fa-formplugin", new Object[0]) + ex.getMessage());
                // Rethrows after rollback so upgradeAndExecuteSql records the failure.
                throw ex;
            }
        }
    }

    /**
     * Picker filter: hides backup copies and, when an organization is chosen, cards of other asset
     * units.
     */
    private void realCardF7Filter(BeforeF7SelectEvent evt){
        evt.addCustomQFilter(new QFilter("isbak", "=", Boolean.FALSE));
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            long orgId = org.getLong("id");
            evt.addCustomQFilter(new QFilter("assetunit", "=", orgId));
        }
    }

    /**
     * 执行升级
     *
     * @param qorg 过滤条件
     */
    private void oldUpgradeAndExecuteSql(QFilter qorg) {
        DBRoute dbRoute = new DBRoute("fa");
        // Loads only the id, barcode and org fields; getBarCode needs org to pick the code-rule
        // organization.
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real","id,BarCode,org", new QFilter[]{qorg});
        // JBarcode is used here only to compute EAN-13 check digits.
        JBarcode jBarcode = new JBarcode(EAN13Encoder.getInstance(), WidthCodedPainter.getInstance(), EAN13TextPainter.getInstance());
        List<Object[]> paramsList = new ArrayList<>(realCards.length);

        // Unlike the new path, this update is keyed by fid, the card's own id.
        String sql = "update T_FA_CARD_REAL set FBarCode = ? where fid = ?";
        try {
            for (DynamicObject realCard : realCards) {
                SqlParameter[] params = new SqlParameter[2];
                String barCode = realCard.getString("BarCode");
                // A card without a barcode is taken as one with an empty barcode.
                if (barCode == null) {
                    barCode = "";
                }
                // A 13-character barcode is replaced only when it contains a hyphen; other
                // 13-character codes are kept as they are.
                if (barCode.length() == 13) {
                    if (barCode.indexOf("-") > -1) {
                        barCode = this.getBarCode(realCard);
                        if (barCode != null) {
                            params[0] = new SqlParameter("FBarCode", -9, barCode);
                            params[1] = new SqlParameter("fid", -5, realCard.getLong("id"));
                            paramsList.add(params);
                        }
                    }
                } else if (barCode.length() == 12) {
                    // 增加校验位
                    barCode += jBarcode.calcCheckSum(barCode);
                    params[0] = new SqlParameter("FBarCode", -9, barCode);
                    params[1] = new SqlParameter("fid", -5, realCard.getLong("id"));
                    paramsList.add(params);
                } else if (barCode.length() == 0){
                    // 从编码服务取号并更新
                    barCode = this.getBarCode(realCard);
                    if (barCode != null) {
                        params[0] = new SqlParameter("FBarCode", -9, barCode);
                        params[1] = new SqlParameter("fid", -5, realCard.getLong("id"));
                        paramsList.add(params);
                    }
                } else {
                    // Any other length is only logged and left unchanged in the table.
                    logger.info(ResManager.loadKDString("条形码的长度为0 13 12 以外的情况：", "FaInvenotryBarUpgradePlugin_0", "fi-fa-formplugin", new Object[0]) + barCode);
                }
            }
        } catch (Throwable e) {
            // An exception stops the loop and is rethrown, so none of the updates collected so far
            // is written and no completion is shown.
            String err = String.format(ResManager.loadKDString("升级实物卡片条形码失败：%s", "FaInvenotryBarUpgradePlugin_1", "fi-fa-formplugin", new Object[0]), e.getMessage());
            logger.info(err);
            throw e;
        }
        // A failure of the batch is rolled back and rethrown, so the completion notification below
        // is not shown.
        try (TXHandle txHandle = TX.required(this.getClass().getName())) {
            try {
                if (paramsList.size() > 0) {
                    DB.executeBatch(dbRoute, sql, paramsList);
                }
            } catch (Throwable ex) {
                // 捕获异常并标记回滚事务
                txHandle.markRollback();
                logger.info(ResManager.loadKDString("升级实物卡片条形码数据错误，错误信息：", "FaInvenotryBarUpgradePlugin_2", "fi-fa-formplugin", new Object[0]) + ex.getMessage());
                throw ex;
            }
        }
        logger.info(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_3", "fi-fa-formplugin", new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_3", "fi-fa-formplugin", new Object[0]));
    }

    private String getBarCode(DynamicObject realCard){
        // Registers the rule fields on the card's type before setting them, since the card was
        // loaded with only id, barcode and org.
        realCard.getDynamicObjectType().registerProperty(
                "billnocoderule", String.class, "0", false);
        realCard.getDynamicObjectType().registerProperty("numberrule", String.class, "0", false);
        realCard.getDynamicObjectType().registerProperty("barcoderule", String.class, "1", false);
        realCard.set("billnocoderule", "0");
        realCard.set("numberrule", "0");
        realCard.set("barcoderule", "1");
        String number = null;
        DynamicObject org = realCard.getDynamicObject("org");
        // Without an organization no number can be requested; returning null makes the caller skip
        // the card.
        if(org == null) {
            logger.info(realCard.getPkValue()+ ResManager.loadKDString("组织为空", "FaInvenotryBarUpgradePlugin_4", "fi-fa-formplugin", new Object[0]) );
            return null;
        } else {
            String orgId = org.getPkValue() + "";
            // 取实物卡片编码
            number = kd.bos.servicehelper.CodeRuleServiceHelper.getNumber("fa_card_real", realCard, orgId);
        }
        return number;
    }

}
