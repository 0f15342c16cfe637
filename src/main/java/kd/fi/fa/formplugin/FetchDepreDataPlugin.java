/*
 * Maintenance form plugin: clicking the confirm toolbar item reads the chosen "function" value
 * from the model and runs one matching repair or upgrade routine. Several routines parse their
 * input from the "param" text field, one reads the "ksqltext" code editor, and others use the
 * selected asset book. The routines force-release function, card, clear-apply and PC locks, clear
 * entity cache, repair depreciation splits for a period, bulk-generate cards and run upgrade
 * services. Each routine runs synchronously, and the success tip appears only after it returns
 * without throwing.
 */
package kd.fi.fa.formplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.FaUpgradeMasterIdBillTypeEnum;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.po.PcForceUnLockParameter;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.service.AssetCardFinEntryUpgradeServiceImpl;
import kd.fi.fa.business.service.FaBillUpdateCardMasterIdUpgradeServiceImpl;
import kd.fi.fa.business.service.RealCardOriginalDataUpgradeServiceImpl;
import kd.fi.fa.business.service.api.FaBillUpdateCardMasterIdUpgradeService;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaGenBigDataUtils;
import kd.fi.fa.business.utils.FaHisFinIsneeddepreUpgradeUtil;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.ThrowableHelper;

public class FetchDepreDataPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(FetchDepreDataPlugin.class);
    private static final String TOOLBAR = "toolbarap";

    private static final String ALGO = "kd.fi.fa.formplugin.FetchDepreDataPlugin";
    /**
     * Key of the toolbar item that triggers exec; this constant and the FUNC_, UNLOCK_, UPGRADE_
     * and UPDATE_ constants below are the values of the "function" field that exec switches on.
     */
    private static final String BAR_CONFIRM = "confirm";
    private static final String FUNC_UNLOCK = "unlock";
    private static final String FUNC_RESPLIT = "resplit";
    private static final String FUNC_CLEAN_CACHE = "cleancache";
    private static final String FUNC_GENERATE = "generate";

    private static final String UNLOCK_CARD_STATUS_LOCK = "unlockCardStatusLock";
    private static final String UNLOCK_CLEAR_APPLY_BILL_LOCK = "unlockClearApplyBillLock";
    private static final String UNLOCK_PCLOCK = "unlockPcLock";

    private static final String UPGRADE_ASSET_CARD_FIN_ENTRY = "upgradeAssetCardFinEntry";
    private static final String UNLOCK_FIN_ENTRY_UPGRADE_LOCK = "unlockFinEntryUpgradeLock";
    private static final String UPDATE_FIN_ISNEEDDEPRE = "updateFinIsneeddepre";
    private static final String UPDATE_BILL_REALCARDMASTERID = "updateBillRealCardMasterId";

    private static final String UPGRADE_REAL_CARD_ORI_DATA = "upgradeRealCardOriData";
    private static final String UNLOCK_ORI_DATA_UPGRADE_LOCK = "unlockOriDataUpgradeLock";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would never receive the confirm item.
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BAR_CONFIRM.equals(itemKey)) {
            exec();
        }
    }

    /**
     * Reads the "function" field and dispatches to the matching routine; an empty value shows a
     * tip and runs nothing.
     */
    private void exec() {
        IDataModel model = getModel();
        String function = (String) model.getValue("function");
        if (StringUtils.isEmpty(function)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择功能。", "FetchDepreDataPlugin_1", "fi-fa-formplugin", new Object[0]));
            return;
        }

        switch (function) {
            case FUNC_UNLOCK:
                unlock();
                break;
            case FUNC_RESPLIT: {
                reSplit();
                break;
            }
            case FUNC_CLEAN_CACHE:
                cleanCache();
                break;
            case FUNC_GENERATE: {
                generate();
                break;
            }
            case UNLOCK_CARD_STATUS_LOCK:
                unlockcardstatuslock();
                break;
            case UNLOCK_CLEAR_APPLY_BILL_LOCK:
                unlockclearapplybilllock();
                break;
            case UNLOCK_PCLOCK:
                unlockPcLock();
                break;
            case UPGRADE_ASSET_CARD_FIN_ENTRY:
                upgradeAssetCardFinEntry();
                break;
            case UNLOCK_FIN_ENTRY_UPGRADE_LOCK:
                unlockFinEntryUpgradeLock();
                break;
            case UPDATE_FIN_ISNEEDDEPRE:
                updateFinIsneeddepre();
                break;
            case UPGRADE_REAL_CARD_ORI_DATA:
                upgradeRealCardOriData();
                break;
            case UNLOCK_ORI_DATA_UPGRADE_LOCK:
                unlockOriDataUpgradeLock();
                break;
            case UPDATE_BILL_REALCARDMASTERID:
                updateBillRealCardMasterId();
                break;
            // An unknown function value returns here, so no success tip is shown.
            default: {
                getView().showTipNotification(
                        ResManager.loadKDString("代码未配置该操作，请联系管理员。", "FetchDepreDataPlugin_2", "fi-fa-formplugin", new Object[0]));
                return;
            }
        }

        // Reached only when the chosen routine returned normally; any exception it throws
        // propagates and skips this tip.
        getView().showTipNotification(
                ResManager.loadKDString("执行成功", "FetchDepreDataPlugin_0", "fi-fa-formplugin", new Object[0]));
    }

    /**
     * Repairs the depreciation split of the selected book's org and depreciation use for one
     * period; "param" must hold the period id as a decimal long, and "assetbookf7" must be
     * selected.
     */
    private void reSplit() {
        String periodIdStr = (String) this.getModel().getValue("param");
        long periodId = Long.parseLong(periodIdStr);

        DynamicObject assetBook = (DynamicObject) this.getModel().getValue("assetbookf7");

        try {
            DepreSplitSum depreSplitSum = new DepreSplitSum();
            // orgId, depreuseId, periodId
            depreSplitSum.repairDepreSplit(assetBook.getLong("org_id"), assetBook.getLong("depreuse_id"), periodId);
        } catch (Exception e) {
            // 输出错误日志
            String params = "FetchDepreDataPlugin.reSplit -> "
                    + String.format(
                            ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaOperationLog_0",
                                    "fi-fa-formplugin", new Object[] {}),
                            assetBook.getLong("org_id"), assetBook.getLong("depreuse_id"), periodId);
            // On failure, records a FAILED RESPLIT entry in the operation log with the org,
            // depreciation use, book id, period and stack text, then rethrows so exec shows no
            // success tip.
            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(assetBook.getLong("org_id"),
                    assetBook.getLong("depreuse_id"), assetBook.getLong("id"), periodId, 0, "fa_fetchdepredata", params,
                    FaOperationOpTypeEnum.RESPLIT);
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED,
                    ThrowableHelper.toString(e));

            throw e;
        }
    }

    /**
     * Bulk-generates finance cards. "param" holds three ";"-separated segments, and only the text
     * after the first ":" of each is used: e.g. "org:100;cards:11,12;count:5" gives org 100, real
     * card ids 11 and 12, and count 5.
     */
    private void generate() {
        String param = (String) this.getModel().getValue("param");

        String[] params = param.split(";");
        String org = params[0].split(":")[1];
        String[] ids = params[1].split(":")[1].split(",");
        int count = Integer.parseInt(params[2].split(":")[1]);

        // Collects the enabled leaf asset categories that the org may use, through the base data
        // filter.
        DynamicObjectCollection cates = QueryServiceHelper.query("fa_assetcategory", "id",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("fa_assetcategory", Long.parseLong(org)),
                new QFilter("isleaf", "=", true), new QFilter("enable", "=", true)});

        // The set drops duplicate category ids before loading the full category objects.
        Set<Long> cateIds = new HashSet<>(cates.size());
        for (DynamicObject cate : cates) {
            cateIds.add(cate.getLong("id"));
        }

        DynamicObject[] cateObjs = BusinessDataServiceHelper.load(cateIds.toArray(new Long[0]),
                MetadataServiceHelper.getDataEntityType("fa_assetcategory"));
        DynamicObject[] realCards = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("fa_initcard_real"));
        List<DynamicObject> books = FaBizUtils.getEnableAsstBooksByOrg(Long.valueOf(org));

        long startTime = System.currentTimeMillis();
        // genCards runs once per real card per category, so 2 cards and 3 categories make 6 calls,
        // each with the org's enabled asset books.
        for (DynamicObject realcard : realCards) {
            for (DynamicObject cate : cateObjs) {
                FaGenBigDataUtils.genCards(realcard, cate, 0, count, count, books);
            }
        }

        // Only the elapsed time is logged; no per-card result is collected.
        long usedTime = System.currentTimeMillis() - startTime;
        logger.info(String.format("------用时：生成已审核的财务卡片，总耗时：%s  ms！", usedTime));
    }

    private void conve() {
        String dbRoute = (String) this.getModel().getValue("param");

        CodeEdit sqlEditor = (CodeEdit) this.getControl("ksqltext");
        String bigtext = sqlEditor.getText();
        String[] sqls = bigtext.split(";");

        StringBuilder export = new StringBuilder(bigtext);
        try (TXHandle h = TX.required("FetchDepreDataPlugin")) {
            try {
                if (sqls.length > 0) {
                    Arrays.stream(sqls).forEach(sql -> {
                        sql = sql.trim();
                        if (sql.length() == 0 || sql.startsWith("--")) {
                            return;
                        }

                        int count = DB.update(DBRoute.of(dbRoute), sql);

                        synchronized (export) {
                            export.append("\r\n").append("-- ").append(new Date()).append(", ").append(sql)
                                    .append(", update rows:").append(count).append(";");
                        }
                    });
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            } finally {
                sqlEditor.setText(export.toString());
            }
        }
    }

    /**
     * Does nothing when no book is selected; otherwise force-releases the function mutex keyed by
     * the book's primary key.
     */
    private void unlock() {
        DynamicObject assetbook = (DynamicObject) this.getModel().getValue("assetbookf7");
        if (assetbook != null) {
            FunctionMutexHelper.forceUnlock(FunctionMutexHelper.key(assetbook.getPkValue()));
        }
    }

    /**
     * 自定义缓存失效
     */
    private void cleanCache() {
        String param = (String) this.getModel().getValue("param");

        if (StringUtils.isEmpty(param)) {
            // An empty param clears nothing and exec still shows success.
            return;
        }

        // param格式：dtId[:自增id], 示例：fa_depre_plan:1396420952983728128
        String[] split = param.split(":");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(split[0]);

        // With no id part the cache of the whole entity type is dropped; otherwise only the row
        // whose key is the parsed long.
        if (split.length == 1) {
            cacheManager.removeByDt();
        } else {
            cacheManager.removeByPrimaryKey(Long.parseLong(split[1]));
        }
    }

    /**
     * 清理卡片状态锁
     */
    private void unlockcardstatuslock() {
        // "param" has the form "key:orgId;key:num1,num2"; the card numbers are turned into
        // real-card master ids, and the card status lock rows keyed by those ids are deleted.
        String param = (String) this.getModel().getValue("param");

        String[] params = param.split(";");
        String orgId = params[0].split(":")[1];
        String[] numbers = params[1].split(":")[1].split(",");

        // A set, so several numbers sharing one master id give a single delete key.
        Set<Long> masterIds = new HashSet<>(16);

        SqlBuilder sbReal = new SqlBuilder();
        sbReal.append("select fmasterid FROM t_fa_card_real where ");
        sbReal.append("forgid = ? ", Long.parseLong(orgId));
        sbReal.appendIn("and fnumber", numbers);
        DataSet sbRealDS = DB.queryDataSet("FetchDepreData_unlockcardstatuslock", DBRoute.of("fa"),
                sbReal);
        for (Row row : sbRealDS) {
            masterIds.add(row.getLong("fmasterid"));
        }

        // The fa_card_bus_ctr records are deleted by primary key, and those keys are the master
        // ids read above.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_bus_ctr"), masterIds.toArray());
    }

    /**
     * 清理处置单申请单锁
     */
    private void unlockclearapplybilllock() {
        // Same parsing and master-id lookup as the card status lock routine, but deletes from
        // fa_card_biz_ctr, the clear-apply bill lock.
        String param = (String) this.getModel().getValue("param");

        String[] params = param.split(";");
        String orgId = params[0].split(":")[1];
        String[] numbers = params[1].split(":")[1].split(",");

        Set<Long> masterIds = new HashSet<>(16);

        SqlBuilder sbReal = new SqlBuilder();
        sbReal.append("select fmasterid FROM t_fa_card_real where ");
        sbReal.append("forgid = ? ", Long.parseLong(orgId));
        sbReal.appendIn("and fnumber", numbers);
        DataSet sbRealDS = DB.queryDataSet("FetchDepreData_unlockcardstatuslock", DBRoute.of("fa"),
                sbReal);
        for (Row row : sbRealDS) {
            masterIds.add(row.getLong("fmasterid"));
        }

        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_biz_ctr"), masterIds.toArray());
    }

    /**
     * 清理pc锁
     */
    private void unlockPcLock() {
        // "param" has the form "key:entityName;key:usePurpose;key:id1,id2"; every id must parse as
        // a long or Long.valueOf throws before any lock is released.
        String param = (String) this.getModel().getValue("param");

        String[] params = param.split(";");
        String lockedEntityName = params[0].split(":")[1];
        String usePurpose = params[1].split(":")[1];
        String[] lockedMasterIdsStr = params[2].split(":")[1].split(",");

        PcForceUnLockParameter parameter = new PcForceUnLockParameter();
        parameter.setLockedEntityName(lockedEntityName);
        parameter.setUsePurpose(usePurpose);

        Set<Long> lockedMasterIds = new HashSet<>(lockedMasterIdsStr.length, 1);
        for (String lockedMasterId : lockedMasterIdsStr) {
            lockedMasterIds.add(Long.valueOf(lockedMasterId));
        }
        parameter.setLockedMasterIds(lockedMasterIds);

        PcLockUtils.forceUnlock(parameter);
    }

    /**
     * 资产卡片财务分录升级
     */
    private void upgradeAssetCardFinEntry() {
        // Passes the editor's full text to the upgrade service, with null turned into an empty
        // string.
        CodeEdit sqlEditor = (CodeEdit) this.getControl("ksqltext");
        String param = sqlEditor.getText();
        if (param == null) {
            param = "";
        }

        new AssetCardFinEntryUpgradeServiceImpl(param).executeUpgradeService();
    }

    /**
     * 清理资产卡片财务分录升级锁
     */
    private void unlockFinEntryUpgradeLock() {
        // Built with an empty param only to release the upgrade lock.
        new AssetCardFinEntryUpgradeServiceImpl("").unlockUpgradeLock();
    }

    /**
     * 更新isneeddepre历史数据
     */
    private void updateFinIsneeddepre() {
        FaHisFinIsneeddepreUpgradeUtil.hisFinIsneeddepreUpgrade();
    }

    /**
     * 更新单据关联的实物卡片masterid
     */
    private void updateBillRealCardMasterId() {
        // "param" must be an entity name known to FaUpgradeMasterIdBillTypeEnum; an unknown name
        // is refused, so no upgrade runs and no success tip follows.
        String billTypeParam = (String) this.getModel().getValue("param");
        FaUpgradeMasterIdBillTypeEnum billTypeEnum = FaUpgradeMasterIdBillTypeEnum.getEnumByEntityName(billTypeParam);
        if (null == billTypeEnum) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择正确的单据类型。", "FaBillUpdateCardMasteridPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
        FaBillUpdateCardMasterIdUpgradeService service = new FaBillUpdateCardMasterIdUpgradeServiceImpl(
                billTypeEnum);
        service.executeUpgradeService();
    }

    /**
     * 执行实物原始卡片数据升级
     */
    private void upgradeRealCardOriData() {
        // Runs the real-card original data upgrade, which takes no input from the form.
        new RealCardOriginalDataUpgradeServiceImpl().executeUpgradeService();
    }

    /**
     * 清理实物原始卡片升级业务锁
     */
    private void unlockOriDataUpgradeLock() {
        // Releases the business lock held by the real-card original data upgrade.
        new RealCardOriginalDataUpgradeServiceImpl().unlockUpgradeLock();
    }
}
