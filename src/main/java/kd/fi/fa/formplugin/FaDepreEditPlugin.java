/*
 * Runs a depreciation console form that lists one entry row per asset book, showing that book's
 * current-period depreciation status. It starts depreciation for the selected rows and polls its
 * progress. refreshPage builds the grid from SQL over asset books joined with depreciation records
 * and depreciation logs. That query is narrowed by the user's permitted orgs and by the org and
 * depreciation-use sets that the filter container or default scheme leave in the page cache.
 * tbldepreMethod records each selected book's row index and id in the page cache, then hands one
 * task per org to a fixed thread pool. On each progress tick, getparam reads every pending book's
 * latest log and updates its row until no ids remain; task failures come back through page-cache
 * flags and app-cache error messages.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.po.FaFinCardPo;

/**
 * Form plugin that listens for toolbar clicks, progress ticks, grid hyperlink and cell clicks,
 * filter container init and search, and F7 selection inside the filter. registerListener and
 * initialize wire these listeners to their controls.
 */
public class FaDepreEditPlugin extends AbstractFormPlugin
        implements ProgresssListener, HyperLinkClickListener, CellClickListener, FilterContainerInitListener, SearchClickListener, BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(FaDepreEditPlugin.class);
    private static final String ORG = "org";
    private static final String START_PERIOD = "startperiod";
    private static final String CUR_PERIOD = "curperiod";
    private static final String ENTRYENTITY = "entryentity";
    private static final String STATUS = "status";
    private static final String DEPRE_STATUS = "deprestatus";
    private static final String DEPRE_AMOUNT = "depreamount";
    private static final String ALL_DEPREAMOUNT = "alldepreamount";
    private static final String DEPRE_TIME = "depretime";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String ASSETBOOKID = "assetbookid";
    private static final String DEPREUSE = "depreuse";
    private static final String AUDITOR = "auditor";
    private static final String AUDITDATE = "auditdate";

    /**
     * App-level cache for the "fa" app. A failed depreciate task stores its error map here under
     * bookId plus "DailyDepreImpl_cacheKey", and getparam reads it back to fill the failed row.
     * changeStatus removes that entry before each new run.
     */
    IAppCache cache = AppCache.get("fa");
    /**
     * Name passed to DB.queryDataSet by the workload check query.
     */
    private static final String ALGO = "kd.fi.fa.formplugin.FaDepreEditPlugin";

    /**
     * Toolbar items hidden in afterCreateNewData; customEvent shows them again when the shift+m
     * shortcut event arrives.
     */
    private final static String[] hideBtns = {
            "redepre",
            "viewlog",
            "bd_ksql_query_function",
            "btn_resplit",
            "btn_resplit_multi",
            "btn_showid",
            "btn_repair"
    };

    /**
     * Pool shared by every instance of this plugin and sized by DailyDepreImpl.THREAD_SIZE;
     * depreciate submits one task per org group to it.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("kd.fi.fa.formplugin.FaDepreEditPlugin",
            DailyDepreImpl.THREAD_SIZE);

    /**
     * Page-cache key whose value is a JSON map. Each inner key is this same text followed by the
     * book id and the period id with no separator, e.g. book 100 and period 7 give
     * "cacheDepreCheck1007". Each inner value is the result_tag map from a log that needs
     * re-depreciation, and showView reads it to open the follow-up dialog.
     */
    private static final String CACHE_DEPRE_CHECK = "cacheDepreCheck";


    /**
     * Dispatches on the toolbar item key; keys not listed do nothing. Depreciation always goes
     * through the workload check first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        if ("tbldepre".equals(key)) {
            // May stop at a confirm dialog; in that case depreciation starts later from
            // confirmCallBack, only if the user answers OK or Yes.
            tbldepreMethod_wkAlert(model);
        } else if ("btnrefresh".equals(key)) {
            // Every call in this class passes true, so the unfinished-business cache is dropped
            // and rebuilt only from the logs the refresh query finds.
            refreshPage(true);
        } else if ("depresplitsetup".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_depresplitsetup");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if ("viewlog".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_disdepre_log");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if ("bd_ksql_query_function".equals(key)) {
            //跳转到K/Sql界面
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_cbs_ksql_query");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            this.getView().showForm(parameter);
        } else if ("btn_resplit".equals(key)) {
            reSplit(model);
        } else if ("btn_resplit_multi".equals(key)) {
            reSplit4Multi(model);
        } else if ("btn_showid".equals(key)) {
            // Builds one text block per selected row with org, depreciation use, asset book id and
            // current period id. With no rows selected, the message body is empty.
            EntryGrid eg = (EntryGrid) this.getControl("entryentity");
            int[] rows = eg.getSelectRows();
            DynamicObjectCollection entities = model.getEntryEntity("entryentity");
            DynamicObject assetBook = null;
            StringBuilder sb = new StringBuilder();
            for (int i : rows) {
                assetBook = entities.get(i);
                sb.append("org:").append(assetBook.getString("org.name")).append(",ID:").append(assetBook.getLong("org.id")).append(";");
                sb.append("\r\n");
                sb.append("depreuse:").append(assetBook.getString("depreuse.name")).append(",ID:").append(assetBook.getLong("depreuse.id")).append(";");
                sb.append("\r\n");
                sb.append("assetBookId:").append(assetBook.get(ASSETBOOKID)).append(";");
                sb.append("\r\n");
                sb.append("period:").append(assetBook.getLong("curperiod.id")).append(";");
                sb.append("\r\n");
            }
            this.getView().showMessage("ID", sb.toString(), MessageTypes.Default);
        } else if ("btn_repair".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_fetchdepredata");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            this.getView().showForm(parameter);
        } else if ("dynamicalgorithmcard".equals(key)) {
            //跳转到卡片动态列表
            pageForwardParam("fa_card_dynamic", "bos_list", ShowType.MainNewTabPage, this.getView());
        }
    }

    /**
     * Loads the selected asset books and runs DepreSplitSum.repairDepreSplit for each in its own
     * request-context thread. The method returns at once and does not refresh the grid. A failure
     * is logged, written to the operation log as FAILED, and flagged for the book in the page
     * cache with "true".
     */
    private void reSplit(IDataModel model) {
        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = model.getEntryEntity("entryentity");
        //把选中行的资产账簿ID提出来
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows) {
            // The grid keeps the book id as a String, so it is parsed here; a non-numeric value
            // makes Long.parseLong throw NumberFormatException before any book is loaded.
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        DynamicObject[] books = BusinessDataServiceHelper
                .load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));
        for (DynamicObject assetBook : books
        ) {
            // One task per book; the lambda captures that iteration's assetBook, so each thread
            // works on its own book.
            ThreadPools.executeOnceIncludeRequestContext("FA_RESPLIT_THREAD", () -> {
                Long depreUseId = assetBook.getLong("depreuse_id");
                Long orgId = assetBook.getLong("org_id");
                Long curperiodId = assetBook.getLong("curperiod_id");
                //组织
                String orgName = assetBook.getString(Fa.dot(ORG, "name"));
                String depreUseName = assetBook.getString(Fa.dot(DEPREUSE, "name"));
                String assetBookName = assetBook.getString("name");
                String periodName = assetBook.getString(Fa.dot(CUR_PERIOD, "name"));
                try {
                    new DepreSplitSum().repairDepreSplit(orgId, depreUseId, curperiodId);
                } catch (Exception e) {
                    logger.error("重新分摊", e);
                    //记录操作日志
                    String params = "FaDepreEditPlugin.reSplit -> " + String.format(ResManager
                            .loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaOperationLog_0",
                                    "fi-fa-formplugin"), orgId, depreUseId, curperiodId);
                    FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(orgName, depreUseName, assetBookName, periodName, 0
                            , "fa_fetchdepredata", params, FaOperationOpTypeEnum.RESPLIT);
                    FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));
                    // Sets pkValue+"failed" to "true" in the page cache; getparam only acts on
                    // this flag for books still listed in idcollection.
                    dealCommonException(assetBook, assetBook.getPkValue(), e, "true");
                }

            });
        }

    }

    /**
     * Same flow as reSplit, but each book is repaired with repairDepreSplit4Multi, and the
     * operation-log text names reSplit4Multi.
     */
    private void reSplit4Multi(IDataModel model) {
        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = model.getEntryEntity("entryentity");
        //把选中行的资产账簿ID提出来
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows) {
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        DynamicObject[] books = BusinessDataServiceHelper
                .load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));
        for (DynamicObject assetBook : books
        ) {
            ThreadPools.executeOnceIncludeRequestContext("FA_RESPLIT_THREAD", () -> {
                Long depreUseId = assetBook.getLong("depreuse_id");
                Long orgId = assetBook.getLong("org_id");
                Long curperiodId = assetBook.getLong("curperiod_id");

                //组织
                String orgName = assetBook.getString(Fa.dot(ORG, "name"));
                String depreUseName = assetBook.getString(Fa.dot(DEPREUSE, "name"));
                String assetBookName = assetBook.getString("name");
                String periodName = assetBook.getString(Fa.dot(CUR_PERIOD, "name"));
                try {
                    new DepreSplitSum().repairDepreSplit4Multi(orgId, depreUseId, curperiodId);
                } catch (Exception e) {
                    logger.error("重新分摊", e);
                    //记录操作日志
                    String params = "FaDepreEditPlugin.reSplit4Multi -> " + String.format(ResManager
                            .loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaOperationLog_0",
                                    "fi-fa-formplugin"), orgId, depreUseId, curperiodId);
                    FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(orgName, depreUseName, assetBookName, periodName, 0
                            , "fa_fetchdepredata", params, FaOperationOpTypeEnum.RESPLIT);
                    FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));
                    dealCommonException(assetBook, assetBook.getPkValue(), e, "true");
                }

            });
        }

    }


    /**
     * Checks every selected book for workload-method cards that have no workload entry in the
     * current period. If any book has such cards, it asks for confirmation naming those books'
     * orgs; otherwise it depreciates at once. For example, books of orgs X and Y both missing
     * workload produce the prompt text with "X、Y".
     */
    private void tbldepreMethod_wkAlert(IDataModel model) {

        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = model.getEntryEntity("entryentity");
        //把选中行的资产账簿ID提出来
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows
        ) {
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        DynamicObject[] loads = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache
                .getDataEntityType("fa_assetbook"));
        Set<DynamicObject> noEnterWkSet = new HashSet<>();
        StringBuilder noEnterWkOrgNames = new StringBuilder();
        for (DynamicObject assetbook : loads) {
            // Runs one fin-card query and one workload query per book, so the cost grows with the
            // number of selected rows.
            Set<String> checkResult = checkWorkLoadIsEnterByBookId(assetbook);
            if (checkResult.size() > 0) {
                noEnterWkSet.add(assetbook);
                noEnterWkOrgNames.append(assetbook.getString("org.name")).append("、");
            }
        }
        if (noEnterWkSet.size() > 0) {
            // Cuts the trailing "、" separator; this is reached only when at least one name was
            // appended, so the builder is never empty here.
            noEnterWkOrgNames.delete(noEnterWkOrgNames.length() - 1, noEnterWkOrgNames.length());
            // The callback id is not checked in confirmCallBack, where any OK or Yes answer starts
            // depreciation.
            this.getView().showConfirm(String.format(ResManager
                            .loadKDString("核算组织[%s]，本期存在没有维护工作量的卡片，确定继续计提吗？", "FaDepreEditPlugin_0", "fi-fa-formplugin"),
                    noEnterWkOrgNames.toString()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmWorkLoad", this));
        } else {
            tbldepreMethod(model);
        }
    }

    /**
     * Handles confirm answers. Yes or OK depreciates the rows that are selected when the answer
     * arrives; any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String resultName = messageBoxClosedEvent.getResult().name();
        if (resultName.equals(MessageBoxResult.Yes.name()) || resultName.equals(MessageBoxResult.OK.name())) {
            tbldepreMethod(this.getModel());
        }
    }


    /**
     * Starts the progress bar and maps each selected book id to its row index in the page cache.
     * It then loads the books, sets each row to status "B" with cleared amounts, groups the books
     * by org, and submits one depreciate task per org. The progress listener then drives the row
     * updates through getparam.
     */
    private void tbldepreMethod(IDataModel model) {
        ProgressBar pro = (ProgressBar) this.getControl(PROGRESSBARAP);
        pro.start();
        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = model.getEntryEntity("entryentity");
        //把选中行的资产账簿ID提出来
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows
        ) {
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
            // Stores book id text to row index, e.g. book 100 in row 2 stores "100" -> "2".
            // changeStatus and getparam parse this value, so it must be written before
            // changeStatus runs.
            getPageCache().put(entities.get(i).getString(ASSETBOOKID), i + "");
        }
        //资产账簿查询
        DynamicObject[] loads = BusinessDataServiceHelper
                .load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));
        //计提
        Set<DynamicObject> canDepres = Arrays.stream(loads).collect(Collectors.toSet());
        // Keyed by org id text, so all selected books of one org go into a single fadepreciate
        // operation call.
        Map<String, Set<DynamicObject>> org2DepreBookList = new HashMap<>(canDepres.size());
        for (DynamicObject load : canDepres
        ) {
            String orgId = load.getString("org.id");
            Set<DynamicObject> depreBookList = org2DepreBookList.get(orgId);
            if (depreBookList == null) {
                depreBookList = new HashSet<>(3);
                org2DepreBookList.put(orgId, depreBookList);
            }
            depreBookList.add(load);
            Long bookId = (Long) load.getPkValue();
            // Runs before any task is submitted, so the book is already in idcollection and old
            // failure data is cleared before a worker can write new failure data.
            changeStatus(bookId, "B", model);
        }

        // Each group becomes an asynchronous task; this loop returns without waiting, and results
        // appear only through later progress ticks.
        for (Set<DynamicObject> books : org2DepreBookList.values()
                ) {
            depreciate(books);
        }
        getPageCache().put("end", "true");
    }

    /**
     * 校验维护工作量
     *
     * @param bookObj 账簿
     * @return Set<number> 卡片编码集合
     */
    private Set<String> checkWorkLoadIsEnterByBookId(DynamicObject bookObj) {
        long bookOrgId = bookObj.getLong("org_id");
        long bookDepreuseId = bookObj.getLong("depreuse_id");
        long bookCurperiodId = bookObj.getLong("curperiod_id");

        //查出：当前计提的账簿内：所有计提方式为工作量法的卡片，且卡片满足计提

        //1.找到：【折旧方式】type=5（工作量法）的Id
        QFilter[] depreMethodFilters = new QFilter[]{new QFilter("type", "=", "5")};
        // The filter already limits to type "5", and the loop below checks the type again before
        // collecting ids.
        Map<Object, DynamicObject> depremethodCacheMap = BusinessDataServiceHelper.loadFromCache("fa_depremethod", depreMethodFilters);

        //【折旧方式】type=5（工作量法）的数据
        Set<Long> depremethodId_isWorkLoadSet = new HashSet<>();
        for (DynamicObject depremethod : depremethodCacheMap.values()) {
            String type = depremethod.getString("type");
            if (type.equals("5")) {
                depremethodId_isWorkLoadSet.add((Long) depremethod.getPkValue());
            }
        }


        //2.查询满足计提条件的工作量法财务卡片
        Map<String, FaFinCardPo> number_FinCardPoMap = new HashMap<>();
        List<Long> realcardIdList = new ArrayList<>();
        // Picks fin cards with the given bill status, org and depreciation use whose end period is
        // after the current period. The business period must be before the current one, or equal
        // to it with fisneeddepre '1'. The clear period must be zero or equal to the current
        // period.
        String sql = "SELECT fid id,frealcardid realcardid, fnumber number ,fdepremethodid depremethodId FROM T_FA_CARD_FIN " +
                "WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fendperiodid > ? and " +
                "(fbizperiodid < ? or (fbizperiodid = ? and fisneeddepre='1')) and (fclearperiodid = 0 or fclearperiodid = ?)";
        try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.of("fa"), sql,
                new Object[]{"C", bookOrgId, bookObj.get("depreuse.id"), bookCurperiodId, bookCurperiodId, bookCurperiodId, bookCurperiodId})) {
            for (Row row : ds) {
                Long depremethodId = row.getLong("depremethodId");
                //判断是否属于工作量计提
                if (depremethodId_isWorkLoadSet.contains(depremethodId)) {
                    FaFinCardPo faFinCardPo = new FaFinCardPo();
                    faFinCardPo.setRealcardId(row.getLong("realcardid"));
                    faFinCardPo.setDepremethodId(row.getLong("depremethodId"));
                    faFinCardPo.setNumber(row.getString("number"));
                    // Keyed by card number, so a later row with the same number replaces the
                    // earlier one, while realcardIdList keeps both real card ids.
                    number_FinCardPoMap.put(row.getString("number"), faFinCardPo);
                    //实物卡片Id
                    realcardIdList.add(row.getLong("realcardid"));
                }
            }
        }

        //校验
        Set<String> noEnterWkNumberSet = new HashSet<>(100);

        // Skips the workload query when no qualifying workload-method card exists.
        if (realcardIdList.size() == 0) {
            return noEnterWkNumberSet;
        }
        //3.查询工作量维护的数据
        QFilter[] filters = new QFilter[]{
                new QFilter("period", "=", bookCurperiodId),
                new QFilter("org", "=", bookOrgId),
                new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("realcard", "in", realcardIdList.toArray(new Long[]{}))
        };

        Map<Object, DynamicObject> fa_workload_dbmap = BusinessDataServiceHelper.loadFromCache("fa_workload", filters);

        //4.校验
        Map<Object, DynamicObject> realcardIdPeriodId_wk_map = new HashMap<>(fa_workload_dbmap.size());
        for (DynamicObject workload : fa_workload_dbmap.values()) {
            Long realCardId = workload.getLong("realcard.id");
            Long periodId = workload.getLong("period.id");
            StringBuilder sb = new StringBuilder(realCardId.toString());
            String key = sb.append("_").append(periodId.toString()).toString();
            realcardIdPeriodId_wk_map.put(key, workload);
        }
        for (FaFinCardPo faFinCardPo : number_FinCardPoMap.values()) {
            Long realCardId = faFinCardPo.getRealcardId();
            StringBuilder sb = new StringBuilder(realCardId.toString());
            // The workload query was already limited to the current period, so looking up
            // realCardId_currentPeriod finds any record loaded for that card. A card with no
            // record counts as missing.
            String key = sb.append("_").append(bookCurperiodId).toString();
            DynamicObject workload = realcardIdPeriodId_wk_map.get(key);
            if (workload == null) {
                noEnterWkNumberSet.add(faFinCardPo.getNumber());
            }
        }

        if (noEnterWkNumberSet.size() > 0) {
            logger.info(String.format("bookOrgId:%s,bookDepreuseId:%s,bookCurperiodId:%s有如下卡片没有录入工作量:%s", bookOrgId, bookDepreuseId, bookCurperiodId, noEnterWkNumberSet.toString()));
        }
        return noEnterWkNumberSet;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("tbldepre");
        ProgressBar pro = (ProgressBar) this.getControl(PROGRESSBARAP);
        pro.addProgressListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addSearchClickListener(this);
    }

    /**
     * Adds bookId to the JSON set "idcollection" that getparam polls, removes the book's cached
     * error, and resets its failure flag. It then sets the row's status and clears the amount,
     * total and time cells. The row index comes from the page-cache entry written in
     * tbldepreMethod; if that entry is missing, Integer.parseInt(null) throws
     * NumberFormatException.
     */
    private void changeStatus(Long bookId, String status, IDataModel model) {
        Set<Long> set;
        // On the first book of a run the set starts empty; later books are added to the
        // deserialized set, which is then written back as JSON.
        if (getPageCache().get("idcollection") == null) {
            set = new HashSet<>();
            set.add(bookId);
        } else {
            set = SerializationUtils.fromJsonString(getPageCache().get("idcollection"), Set.class);
            set.add(bookId);
        }
        getPageCache().put("idcollection", SerializationUtils.toJsonString(set));
        cache.remove(bookId + "DailyDepreImpl_cacheKey");
        getPageCache().put(bookId + "failed", null);
        model.setValue(DEPRE_STATUS, status, Integer.parseInt(getPageCache().get(bookId.toString())));
        model.setValue(DEPRE_AMOUNT, "", Integer.parseInt(getPageCache().get(bookId.toString())));
        model.setValue(ALL_DEPREAMOUNT, "", Integer.parseInt(getPageCache().get(bookId.toString())));
        model.setValue(DEPRE_TIME, "", Integer.parseInt(getPageCache().get(bookId.toString())));

    }

    /**
     * Tries to load the default filter scheme for fa_new_depre, treating any error as no scheme. A
     * found filter is rewritten from entry properties to asset book properties and turned into org
     * and depreciation-use sets in the page cache. If setOrgAndDepreuse finds no book, it has
     * already emptied the grid and returns true, so the refresh is skipped. Without a scheme or
     * filter, the page refreshes with no org or use restriction.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean flag = false;
        FilterScheme scheme = null;
        try {
            scheme = FilterServiceHelper.getDefaultScheme("fa_new_depre");
        } catch (Throwable ignore) {
        }
        if (scheme != null) {
            QFilter filter = FilterServiceHelper.getQFilterByFilterScheme(scheme, "fa_new_depre", null);
            if (filter != null) {
                // Nested filters are read before the top filter is renamed; each nest is renamed
                // or removed on its own in the loop below.
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                String pre_property = filter.getProperty();
                // Strips everything up to the first dot, e.g. "entryentity.org.id" becomes
                // "org.id", so the filter can run against fa_assetbook.
                if (pre_property.contains("entryentity.")) {
                    filter.__setProperty(pre_property.substring(pre_property.indexOf(".") + 1));
                }
                for (QFilter.QFilterNest nest : nests
                ) {
                    String property = nest.getFilter().getProperty();
                    if (property.contains("entryentity.")) {
                        nest.getFilter().__setProperty(property.substring(property.indexOf(".") + 1));
                    }
                    // Compares the property text read before the rename, so only a nest whose
                    // property is exactly "entryentity" is removed.
                    if (property.equals("entryentity")) {
                        nest.remove();
                    }
                }
                logger.info("过滤条件为：", filter);
                Set<Object> orgSet = new HashSet<>();
                Set<Object> depreuseSet = new HashSet<>();
                // The org and use sets are stored even when empty; getSet then returns empty sets,
                // and refreshPage applies no org or use restriction.
                flag = setOrgAndDepreuse(filter.toArray(), orgSet, depreuseSet);
                this.getPageCache().put("orgSet", SerializationUtils.toJsonString(orgSet));
                this.getPageCache().put("depreuseSet", SerializationUtils.toJsonString(depreuseSet));
            }
        }
        if (!flag) {
            refreshPage(true);
        }

        // Buttons are hidden on every new page, so the shortcut has to be used again after each
        // reload.
        setShortCuts();
        this.getView().setVisible(false, hideBtns);
    }

    /**
     * Asks the client to listen for a shift+m keyUp. The client reports the key through a
     * "shortCuts" custom event, which customEvent handles.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event name is compared case-insensitively; only this exact argument string shows the
        // hidden buttons, and other arguments are ignored.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, hideBtns);
            }
        }
    }

    /**
     * Reads a JSON set from the page cache and turns each element into a Long through its string
     * form, skipping elements whose string is empty. For example, ["12", 34] gives {12, 34}. A
     * missing key gives an immutable empty set, which callers only read.
     */
    private Set<Long> getSet(String flag) {
        if (getPageCache().get(flag) != null) {
            Set<Object> set = SerializationUtils.fromJsonString(getPageCache().get(flag), Set.class);
            Set<Long> ids = new HashSet<>(set.size());
            for (Object id : set
                    ) {
                if (StringUtils.isNotEmpty(String.valueOf(id))) {
                    ids.add(Long.parseLong(String.valueOf(id)));
                }
            }
            return ids;
        }
        return Collections.emptySet();
    }

    /**
     * Rebuilds the whole grid. It reads audited depreciation records, then books left-joined with
     * their manual new-style logs for the current period, limited by permitted orgs and the filter
     * sets. It keeps one row per book with the latest log, falls back to the depreciation record
     * when no log exists, collects result tags for re-depreciation, and writes all rows in one
     * batch.
     */
    private void refreshPage(boolean isManualRefresh) {
        if (isManualRefresh) {
            //手工刷新时清空待办缓存中的业务数据
            getPageCache().remove(CACHE_DEPRE_CHECK);
        }
        // Empty sets mean no filter selection, and no extra condition is added for them.
        Set<Long> orgSet = getSet("orgSet");
        Set<Long> depreuseSet = getSet("depreuseSet");

        SqlBuilder sql = new SqlBuilder();
        sql.append("select a.fid, a.forgid, a.fdepreuse, a.fenableperiodid, a.fcurrentperiodid, b.fdeprestatus, b.fauditdate, b.fauditorid" +
                " from t_fa_assetbook a left join t_fa_depre b on a.fid = b.fassetbookid and a.fdepreuse = b.fdepreuseid and a.fcurrentperiodid = b.fperiodid");
        String q = "";
        // When the user holds all-org permission, orgIds stays null and only the filter sets limit
        // the orgs.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                "10", this.getView().getFormShowParameter().getAppId(), "fa_new_depre", "/KT7BBQL51C7");
        List<Long> orgIds = null;
        if (!permOrgs.hasAllOrgPerm()) {
            orgIds = permOrgs.getHasPermOrgs();
        }

        SqlBuilder sql2 = new SqlBuilder();
        // The join keeps only depreciation records with a nonzero auditor; books without one have
        // null depreciation columns.
        sql2.append("select a.fid, a.fcurrentperiodid, b.fdeprestatus, b.fcreatetime, b.fcreatorid" +
                " from t_fa_assetbook a left join t_fa_depre b on a.fid = b.fassetbookid and a.fdepreuse = b.fdepreuseid and a.fcurrentperiodid = b.fperiodid and b.fauditorid != 0");
        Map<String, Object[]> bookIdPeriodId2DepreInfo = new HashMap<>(128);

        try (DataSet finDS = DB.queryDataSet("queryFaDepre", FaConstants.faDBRoute, sql2)) {
            for (Row row : finDS) {
                Long bookId = row.getLong("fid");
                Long periodId = row.getLong("fcurrentperiodid");
                // Same bookId_periodId key that rowToDepreVo builds, e.g. "100_7".
                String bookIdPeriodId = bookId + "_" + periodId;
                Object[] depreInfoArr = bookIdPeriodId2DepreInfo.get(bookIdPeriodId);
                if (depreInfoArr == null) {
                    depreInfoArr = new Object[3];
                    depreInfoArr[0] = row.get("fdeprestatus");
                    depreInfoArr[1] = row.getDate("fcreatetime");
                    depreInfoArr[2] = row.getLong("fcreatorid");
                    bookIdPeriodId2DepreInfo.put(bookIdPeriodId, depreInfoArr);
                } else {
                    Date depreInfoCreateDate = (Date) depreInfoArr[1];
                    Date createDate = row.getDate("fcreatetime");
                    // Keeps the record with the latest create time for each book and period. A row
                    // with a null time never replaces the stored one, but a row with a time does
                    // replace a stored null.
                    if (createDate != null && (depreInfoCreateDate == null || depreInfoCreateDate.before(createDate))) {
                        depreInfoArr = new Object[3];
                        depreInfoArr[0] = row.get("fdeprestatus");
                        depreInfoArr[1] = row.getDate("fcreatetime");
                        depreInfoArr[2] = row.getLong("fcreatorid");
                        bookIdPeriodId2DepreInfo.put(bookIdPeriodId, depreInfoArr);
                    }
                }
            }
        }

        SqlBuilder sql3 = new SqlBuilder();
        // The left join keeps books with no matching log, so every book in scope appears, with
        // null log columns.
        sql3.append("select a.fid, a.forgid, a.fdepreuse, a.fenableperiodid, a.fcurrentperiodid, b.fstatus, b.fcreatetime, b.fcreatorid, b.fid logId from" +
                " t_fa_assetbook a left join t_fa_disdepre_log b on a.fid = b.fassetbookid and a.fcurrentperiodid = b.fperiodid and b.fismanual = '1' and b.ffromentityname = 'fa_new_depre' and fisnew = '1'");
        if (orgIds != null) {
            if (!orgSet.isEmpty()) {
                // Narrows permitted orgs to those chosen in the filter, e.g. permitted {1,2,3} and
                // chosen {2,5} give {2}. If the result is empty, the grid is cleared and the
                // method returns.
                orgIds.retainAll(orgSet);
            }
            if (orgIds.isEmpty()) {
                AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
                dataModel.setValue("depreusecount", 0);
                dataModel.deleteEntryData(ENTRYENTITY);
                this.getView().updateView(ENTRYENTITY);
                return;
            }
            sql3.appendIn(" where a.forgid", orgIds.toArray());
        } else if (!orgSet.isEmpty()) {
            sql3.appendIn(" where a.forgid", orgSet.toArray());
        }
        // The depreciation-use condition uses " and " when the org condition already wrote a where
        // clause, and " where " otherwise.
        if (!depreuseSet.isEmpty()) {
            if (sql3.toString().contains("where")) {
                q = " and ";
            } else {
                q = " where ";
            }
            sql3.appendIn(q + " a.fdepreuse", depreuseSet.toArray());
        }
        // Newest logs come first, yet the loop below still compares create times, so the pick does
        // not depend on this order.
        sql3.append(" order by b.fcreatetime desc");
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), sql3);
        // No book in scope: the count becomes zero and the grid is emptied before returning.
        if (dataSet.isEmpty()) {
            AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
            dataModel.setValue("depreusecount", 0);
            dataModel.deleteEntryData(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            return;
        }

        Map<String, Map<String, Object[]>> needReDepreMap = new HashMap<>(16);
        Map<Long, DepreVo> assetBookToRow = new HashMap<>();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long assetBookId = row.getLong("fid");
            // One DepreVo per book; a later row replaces it only if its create time is newer by
            // the same null rules as above.
            DepreVo depreVo = assetBookToRow.get(assetBookId);
            if (depreVo == null) {
                assetBookToRow.put(assetBookId, rowToDepreVo(row, bookIdPeriodId2DepreInfo));
            } else {
                Date depreVoCreateDate = depreVo.getCreateDate();
                Date createDate = row.getDate("fcreatetime");
                if (createDate != null && (depreVoCreateDate == null || depreVoCreateDate.before(createDate))) {
                    assetBookToRow.put(assetBookId, rowToDepreVo(row, bookIdPeriodId2DepreInfo));
                }
            }

            String depreStatus = row.getString("fstatus");
            // Each log that needs re-depreciation costs one extra query for its result_tag; empty
            // tags are skipped, so those books show no follow-up link.
            if (DepreStatusEnum2.NEED_RE_DEPRE.getValue().equals(depreStatus)) {
                String key = CACHE_DEPRE_CHECK + assetBookId + row.getLong("fcurrentperiodid");
                Long logId = row.getLong("logId");
                DynamicObject logObj = QueryServiceHelper.queryOne("fa_disdepre_log", "result_tag",
                        new QFilter[]{new QFilter("id", "=", logId)});
                if (logObj != null && StringUtils.isNotEmpty(logObj.getString("result_tag"))) {
                    needReDepreMap.put(key, SerializationUtils.fromJsonString(logObj.getString("result_tag"), Map.class));
                }
            }
        }

        // Merges into any map already in the page cache; keys found in this query replace older
        // ones.
        if (!CollectionUtils.isEmpty(needReDepreMap)) {
            //获取缓存内的值
            String cacheDepreCheck = getPageCache().get(CACHE_DEPRE_CHECK);
            Map<String, Map<String, Object[]>> mapCache = new HashMap<>(16);
            if (StringUtils.isNotEmpty(cacheDepreCheck)) {
                mapCache = SerializationUtils.fromJsonString(cacheDepreCheck, Map.class);
            }
            mapCache.putAll(needReDepreMap);
            try {
                getPageCache().put(CACHE_DEPRE_CHECK, JSONUtils.toString(mapCache));
            } catch (IOException e) {
                logger.error("put pageCache({}) error is : ", CACHE_DEPRE_CHECK, e);
            }
        }

        // Read back after the merge so each row's link text reflects both earlier polls and this
        // query.
        String cacheDepreCheck = getPageCache().get(CACHE_DEPRE_CHECK);
        Map<String, Map<String, Object[]>> mapCache = null;
        if (StringUtils.isNotBlank(cacheDepreCheck)) {
            mapCache = SerializationUtils.fromJsonString(cacheDepreCheck, Map.class);
        }

        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // The count shown is the number of distinct books, not the number of joined rows.
        dataModel.setValue("depreusecount", assetBookToRow.size());
        dataModel.deleteEntryData(ENTRYENTITY);
        // beginInit and endInit bracket the batch row creation; updateView afterwards sends the
        // new rows to the client.
        dataModel.beginInit();
        int row = 0;
        TableValueSetter tvs = new TableValueSetter();
        for (Map.Entry<Long, DepreVo> entry : assetBookToRow.entrySet()) {
            DepreVo depreVo = entry.getValue();
            Object bookId = depreVo.getAssetBookId();
            tvs.set(ORG, depreVo.getOrgId(), row);
            tvs.set(START_PERIOD, depreVo.getStartPeriodId(), row);
            tvs.set(CUR_PERIOD, depreVo.getCurPeriodId(), row);
            Date createDate = depreVo.getCreateDate();
            String depreStatus = depreVo.getDepreStatus();
            // No log status and no audited record means the row shows "A".
            if (depreStatus == null) {
                depreStatus = "A";
            }
            tvs.set(DEPRE_STATUS, depreStatus, row);
            String depreAmountView = "";

            if (depreStatus.equals("A") || depreStatus.equals("B")) {
                //待折旧、折旧中
                depreAmountView = "";
            } else if (depreStatus.equals("C")) {
                //已折旧成功
                depreAmountView = ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_1", "fi-fa-formplugin");
            } else if (depreStatus.equals("D")) {
                //已折旧，折旧失败
                DynamicObject newDisDepreLog = FaDisDepreLogUtils.queryLastestDepreLog((Long) bookId, depreVo.getCurPeriodId());
                if (newDisDepreLog != null) {
                    depreAmountView = newDisDepreLog.getString("result");
                }
            }

            //判断是否显示【跳转查看】
            if (isCheckView(mapCache, bookId, depreVo.getCurPeriodId())) {
                //存在未完成的业务
                depreAmountView = ResManager.loadKDString("存在未完成的业务", "FaDepreEditPlugin_2", "fi-fa-formplugin");
            }
            tvs.set(DEPRE_AMOUNT, depreAmountView, row);
            tvs.set(ASSETBOOKID, bookId, row);
            tvs.set(DEPREUSE, depreVo.getDepreUseId(), row);
            tvs.set(AUDITDATE, createDate, row);
            tvs.set(AUDITOR, depreVo.getCreatorId(), row);
            row++;
        }
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, tvs);
        dataModel.endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Maps each org owning a visible asset book to its name; duplicate orgs collapse to one entry.
     * Without all-org permission and with no permitted org, no books are loaded and the map is
     * empty.
     */
    private Map<Long, String> getOrgIdAndNames() {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", this.getView().getFormShowParameter().getAppId(), "fa_new_depre", "/KT7BBQL51C7");
        Map<Long, String> idAndNames = new HashMap<>();
        DynamicObject[] assetBooks = null;
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> orgIds = permOrgs.getHasPermOrgs();
            if (!orgIds.isEmpty()) {
                assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org.id, org.name", new QFilter[]{
                        new QFilter(ORG, "in", orgIds)
                });
            }
        } else {
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org.id, org.name", null);
        }
        if (assetBooks != null) {
            for (DynamicObject assetBook : assetBooks) {
                idAndNames.put(assetBook.getLong("org.id"), assetBook.getString("org.name"));
            }
        }
        return idAndNames;
    }


    /**
     * Reads the clicked row's link text and ids and passes them to showView, which decides what to
     * open from the text. The row's current period, org and depreciation use must all be set; a
     * missing one throws NullPointerException.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        int selectRow = e.getRowIndex();
        String depreamountDeal = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getString(DEPRE_AMOUNT);
        //传参
        Long curperiodId = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getDynamicObject(CUR_PERIOD).getLong("id");
        Long orgId = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getDynamicObject(ORG).getLong("id");
        Long depreuseId = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getDynamicObject(DEPREUSE).getLong("id");
        //打开报表界面时传期间类型
        Long periodTypeId = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow).
                getDynamicObject(CUR_PERIOD).getDynamicObject("periodtype").getLong("id");
        Object assetbookid = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow).get(ASSETBOOKID);
        showView(assetbookid, depreamountDeal, curperiodId, orgId, depreuseId, periodTypeId);

    }

    /**
     * True only when the cache holds a non-empty map under the key built from this book and
     * period. Null arguments or an empty cache give false.
     */
    private boolean isCheckView(Map<String, Map<String, Object[]>> mapCache, Object assetbookid, Object curperiodId) {
        if (!CollectionUtils.isEmpty(mapCache) && assetbookid != null && curperiodId != null) {
            Map<String, Object[]> cacheDepreCheckMap = mapCache.get(CACHE_DEPRE_CHECK + assetbookid + curperiodId);
            return !CollectionUtils.isEmpty(cacheDepreCheckMap);
        }
        return false;
    }

    /**
     * Opens the depreciation report for one org, one depreciation use and a single period when the
     * text is the "view depreciation" label. Opens the modal validate dialog with the cached
     * unfinished-business map when the text is the unfinished label. Any other text does nothing.
     * The labels come from the same resource keys used when the cells were filled, so they match
     * in the current locale.
     */
    private void showView(Object assetbookid, String depreamountDeal, Long curperiodId, Long orgId, Long depreuseId, Long periodTypeId) {
        if (depreamountDeal.equals(ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_1", "fi-fa-formplugin")
        )) {
            FilterInfo filter = new FilterInfo();
            filter.addFilterItem("q_org", orgId);
            filter.addFilterItem(DEPREUSE, depreuseId);
            filter.addFilterItem("period_start", curperiodId);
            filter.addFilterItem("period_end", curperiodId);
            //设置默认折旧报表 期间类型
            filter.addFilterItem("periodtype", periodTypeId);
            filter.addFilterItem("card_range", "select_1");
            ReportQueryParam queryParam = new ReportQueryParam();
            queryParam.setFilter(filter);
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("fa_rpt_depreciation");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setQueryParam(queryParam);
            parameter.setCustomParam("q_org", orgId);
            parameter.setCustomParam(DEPREUSE, depreuseId);
            parameter.setCustomParam("fromDepreEditPage", true);

            this.getView().showForm(parameter);
        } else if (depreamountDeal.equals(ResManager.loadKDString("存在未完成的业务", "FaDepreEditPlugin_2", "fi-fa-formplugin")
        )) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_depre_validate_deal");
            HashMap<String, Object> map = new HashMap<>();
            map.put("asssetbookId", assetbookid);
            map.put("curperiodId", curperiodId);
            map.put("ordId", orgId);
            map.put("depreuseId", depreuseId);
            //需要在缓存里面找
            String cacheDepreCheck = getPageCache().get(CACHE_DEPRE_CHECK);
            Map<String, Map<String, Object[]>> mapCache = StringUtils.isBlank(cacheDepreCheck) ? null
                    : SerializationUtils.fromJsonString(cacheDepreCheck, Map.class);
            Map<String, Object[]> cacheDepreCheckMap = mapCache == null ? null
                    : mapCache.get(CACHE_DEPRE_CHECK + assetbookid + curperiodId);

            // No cached map for this book and period stops the jump with a business error instead
            // of opening an empty dialog.
            if (StringUtils.isBlank(cacheDepreCheck) || CollectionUtils.isEmpty(cacheDepreCheckMap)) {
                throw new KDBizException(ResManager.loadKDString("计提查看跳转传递参数为空", "FaDepreEditPlugin_3", "fi-fa-formplugin"));
            }

            try {
                map.put(CACHE_DEPRE_CHECK, JSONUtils.toString(cacheDepreCheckMap));
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }

            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(map);
            // Closing the dialog calls closedCallBack, which can restart depreciation or open a
            // list.
            parameter.setCloseCallBack(new CloseCallBack(this, "viewdeprevalidate"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Handles every closed callback without checking its action id. Return data "depreAgain"
     * depreciates the currently selected rows again. Otherwise a non-empty map opens the list
     * named by "pageId" with its serialized "filter" applied, and the page then refreshes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Appending "" turns null return data into the text "null", so a null falls into the else
        // branch.
        if ("depreAgain".equals(returnData + "")) {
            tbldepreMethod(this.getModel());
        } else {
            Map<String, String> resultMap = (Map<String, String>) returnData;
            if (!CollectionUtils.isEmpty(resultMap)) {
                //跳转到列表页面
                ListShowParameter parameter = new ListShowParameter();
                parameter.setFormId("bos_list");
                String filter = resultMap.get("filter");
                //过滤条件传递
                parameter.setCustomParam("filter", resultMap.get("filter"));
                parameter.setBillFormId(resultMap.get("pageId"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The filter text is deserialized into a QFilter and added to the list's own
                // filters, in addition to the custom parameter above.
                parameter.getListFilterParameter().getQFilters().add(QFilter.fromSerializedString(filter + ""));
                this.getView().showForm(parameter);
            }
            refreshPage(true);
        }
    }

    /**
     * 在线程池中执行计提操作，失败时记录异常信息
     */
    private void depreciate(Set<DynamicObject> assetBookSet) {
        THREAD_POOL.execute(() -> {
            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("fromFaDepreEditPlugin", "true");
                // All books of the group go in one call, so one failing book can mark the whole
                // org's group as failed.
                List<Object> ids = assetBookSet.stream().map(v -> v.getPkValue()).collect(Collectors.toList());
                OperationResult executeOperate = OperationServiceHelper.executeOperate("fadepreciate", "fa_assetbook", ids.toArray(), operateOption);
                if (!executeOperate.isSuccess()) {
                    StringBuilder sb = new StringBuilder();
                    for (OperateErrorInfo errorInfo : executeOperate.getAllErrorInfo()
                            ) {
                        sb.append(errorInfo.getMessage()).append(",");
                    }
                    throw new KDBizException(sb.toString());
                }
            } catch (Exception e) {
                logger.error("折旧", e);
                dealCommonException(assetBookSet, e, "true");
                // One map is stored for every book of the group, so they all show the same error
                // text.
                Map<String, String> map = new HashMap<>();
                map.put("errMsg", e.getMessage());
                for (DynamicObject assetBook : assetBookSet
                        ) {
                    Object assetBookId = assetBook.getPkValue();
                    cache.put(assetBookId + "DailyDepreImpl_cacheKey", map);

                }
            }
        });
    }

    /**
     * Applies the single-book handler to each book in the set.
     */
    private void dealCommonException(Set<DynamicObject> assetBookSet, Exception e, String type) {
        for (DynamicObject assetBook : assetBookSet
                ) {
            dealCommonException(assetBook, assetBook.getPkValue(), e, type);
        }
    }

    /**
     * Stores type under pkValue + "failed"; getparam treats the value "true" as a failure and
     * leaves any other value pending.
     */
    private void dealCommonException(DynamicObject assetBook, Object pkValue, Exception e, String type) {
        //在页面缓存中标记账簿失败
        String failKey = pkValue + "failed";
        getPageCache().put(failKey, type);
    }

    /**
     * On each tick, getparam updates the rows, then the fixed value 60 is reported as progress.
     */
    public void onProgress(ProgressEvent evt) {
        int value = 60;
        getparam();
        evt.setProgress(value);

    }

    //核心方法
    private void getparam() {
        String idcollection = getPageCache().get("idcollection");
        if (idcollection == null) {
            return;
        }
        Set<Long> bookids = SerializationUtils.fromJsonString(idcollection, Set.class);
        // The bar stops only on the tick after the last book was removed, because removal happens
        // later in this method.
        if (bookids.isEmpty()) {
            //跑完了
            ProgressBar pro = (ProgressBar) this.getControl(PROGRESSBARAP);
            pro.stop();
        }
        IDataModel model = this.getModel();
        Iterator<Long> iterator = bookids.iterator();

        while (iterator.hasNext()) {
            Long bookid = iterator.next();
            int row = Integer.parseInt(getPageCache().get(bookid.toString()));
            DynamicObject period = (DynamicObject) model.getValue(CUR_PERIOD, row);

            DynamicObject newDisDepreLog = FaDisDepreLogUtils.queryLastestDepreLog(bookid, period.getLong("id"));
            // No log yet means the task has not started writing; the book stays pending.
            if (newDisDepreLog == null) {
                continue;
            }

            String cacheFailed = getPageCache().get(bookid + "failed");
            // A failure flag wins over the log status. A value other than "true" keeps the book
            // pending without reading the log.
            if (cacheFailed != null) {

                if (cacheFailed.equalsIgnoreCase("true")) {
                    model.setValue(DEPRE_STATUS, "D", row);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> cacheMap = (Map<String, Object>) cache.get(bookid + "DailyDepreImpl_cacheKey", Map.class);
                    model.setValue(DEPRE_AMOUNT, cacheMap.get("errMsg"), row);
                    iterator.remove();
                }
                continue;
            }
            // allcount is the total number of cards and depredcount the number finished so far.
            int cardSize = newDisDepreLog.getInt("allcount");
            int finish = newDisDepreLog.getInt("depredcount");
            String taskStatus = newDisDepreLog.getString(STATUS);
            String resultTag = newDisDepreLog.getString("result_tag");
            DepreStatusEnum2 statusEm = DepreStatusEnum2.fromString(taskStatus);
            if (DepreStatusEnum2.SUC == statusEm) {
                //成功
                if (cardSize == 0) {
                    //本期没有需要计提的卡片
                    model.setValue(DEPRE_AMOUNT, ResManager.loadKDString("本期不存在需要计提折旧的卡片",
                            "FaDepreEditPlugin_5", "fi-fa-formplugin"), row);
                } else {
                    model.setValue(DEPRE_AMOUNT, ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_1",
                            "fi-fa-formplugin"), row);
                }
                model.setValue(DEPRE_STATUS, "C", row);
                model.setValue(ALL_DEPREAMOUNT, cardSize, row);
                model.setValue(AUDITOR, newDisDepreLog.getString("creator"), row);
                model.setValue(AUDITDATE, newDisDepreLog.getDate("createtime"), row);
                iterator.remove();
            } else if (DepreStatusEnum2.INIT == statusEm) {
                //初始状态，不处理
            } else if (DepreStatusEnum2.DOING == statusEm) {
                //计提中
                model.setValue(DEPRE_AMOUNT, String.format(ResManager.loadKDString("本次折旧卡片数:%s",
                        "FaDepreEditPlugin_6", "fi-fa-formplugin"), finish), row);
                //卡片总数
                model.setValue(ALL_DEPREAMOUNT, cardSize, row);

            } else if (DepreStatusEnum2.FAI == statusEm) {
                //失败
                model.setValue(DEPRE_STATUS, "D", row);
                model.setValue(DEPRE_AMOUNT, newDisDepreLog.getString("result"), row);
                iterator.remove();
            } else if (DepreStatusEnum2.INTERRUPT == statusEm) {

                //中断
                model.setValue(DEPRE_STATUS, "E", row);//中断状态
                model.setValue(DEPRE_AMOUNT, newDisDepreLog.getString("result"), row);
                iterator.remove();

            } else if (DepreStatusEnum2.NEED_RE_DEPRE == statusEm) {
                //存在未完成的业务
                if (StringUtils.isEmpty(resultTag)) {
                    logger.error("disdeprelog表中计提查看跳转传递参数为空");
                } else {
                    Map<String, Object[]> unFinishMap = SerializationUtils.fromJsonString(resultTag, Map.class);
                    String key = CACHE_DEPRE_CHECK + bookid + period.getLong("id");
                    String cacheDepreCheck = getPageCache().get(CACHE_DEPRE_CHECK);
                    Map<String, Map<String, Object[]>> mapCache = new HashMap<>(16);
                    if (StringUtils.isNotEmpty(cacheDepreCheck)) {
                        mapCache = SerializationUtils.fromJsonString(cacheDepreCheck, Map.class);
                    }
                    mapCache.put(key, unFinishMap);
                    try {
                        getPageCache().put(CACHE_DEPRE_CHECK, JSONUtils.toString(mapCache));
                    } catch (IOException e) {
                        logger.error("put pageCache({}) error is : ", CACHE_DEPRE_CHECK, e);
                    }
                }
                model.setValue("deprestatus", statusEm.getValue(), row);
                model.setValue(DEPRE_AMOUNT, ResManager.loadKDString("存在未完成的业务",
                        "FaDepreEditPlugin_2", "fi-fa-formplugin"), row);
                model.setValue(AUDITOR, newDisDepreLog.getString("creator"), row);
                model.setValue(AUDITDATE, newDisDepreLog.getDate("createtime"), row);
                iterator.remove();
            }


        }
        // Written after the loop so removals persist; the next tick sees only the books still
        // running.
        getPageCache().put("idcollection", SerializationUtils.toJsonString(bookids));

    }


    /**
     * Turns a t_fa_depre status into the grid's letter codes: null or unknown gives "A", "1" gives
     * "B", "2" gives "C", "3" gives "D". Matching uses String.valueOf, so an Integer 2 also gives
     * "C".
     */
    private String getDepreStatus(Object deprestatus) {
        if (deprestatus == null) {
            return "A";
        }
        switch (String.valueOf(deprestatus)) {
            case "1":
                return "B";
            case "2":
                return "C";
            case "3":
                return "D";
            default:
                return "A";

        }
    }


    public void cellClick(CellClickEvent evt) {

    }

    /**
     * Double-clicking the org cell of the first row shows the hidden view-log button.
     */
    public void cellDoubleClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int rowInt = evt.getRow();
        if (ORG.equals(fieldKey) && rowInt == 0) {
            this.getView().setVisible(Boolean.TRUE, "viewlog");
        }
    }

    /**
     * Opens the list of the given bill entity inside the given form with the given show type.
     */
    private void pageForwardParam(String billEntityId, String formId, ShowType showType, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billEntityId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        view.showForm(parameter);
    }

    /**
     * Fills the org filter's choices with orgs that own visible asset books and clears its default
     * selection.
     */
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

        CommonFilterColumn orgfilterap = (CommonFilterColumn) this.getControl("orgfilterap");
        List<ComboItem> comboItems = getOrgCombos(getOrgIdAndNames());
        orgfilterap.setComboItems(comboItems);
        orgfilterap.setDefaultValues(new ArrayList<>());


    }

    /**
     * Each choice uses the org id as text for its value and the org name as caption; the order
     * follows the map's iteration.
     */
    private List<ComboItem> getOrgCombos(Map<Long, String> idAndNames) {
        List<ComboItem> orgCombos = new ArrayList<>(idAndNames.size());
        for (Map.Entry<Long, String> entry : idAndNames.entrySet()) {
            ComboItem c = new ComboItem();
            c.setValue(entry.getKey().toString());
            c.setCaption(new LocaleString(entry.getValue()));
            orgCombos.add(c);
        }
        return orgCombos;
    }

    /**
     * Queries the books matching the filters and adds their orgs and depreciation uses to the
     * given sets. When none match, it empties the grid and returns true, so callers skip storing
     * the sets and refreshing.
     */
    private Boolean setOrgAndDepreuse(QFilter[] qFilters, Set<Object> orgSet, Set<Object> depreuseSet) {
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", "org, depreuse", qFilters);
        if (assetBooks == null || assetBooks.isEmpty()) {
            AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
            dataModel.setValue("depreusecount", 0);
            dataModel.deleteEntryData(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            return true;
        }
        for (Iterator<DynamicObject> iterator = assetBooks.stream().iterator(); iterator.hasNext(); ) {
            DynamicObject assetbook = iterator.next();
            Long orgId = assetbook.getLong("org");
            Long depreuseId = assetbook.getLong(DEPREUSE);
            orgSet.add(orgId);
            depreuseSet.add(depreuseId);
        }
        return false;
    }

    /**
     * Collects org and depreciation-use ids from the custom filter columns and from the scheme
     * filter, stores them in the page cache, and refreshes. Empty sets mean no restriction in
     * refreshPage.
     */
    public void click(SearchClickEvent searchClickEvent) {
        Set<Object> orgSet = new HashSet<>();
        Set<Object> depreuseSet = new HashSet<>();
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<Map<String, List<Object>>> customlist = filterValues.get("customfilter");
        List<Map<String, List<Object>>> schemelist = filterValues.get("schemefilter");

        if (customlist != null) {
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> customFilter = customlist.get(i);
                List<Object> listValue = customFilter.get("Value");
                List<Object> listFieldName = customFilter.get("FieldName");
                // Every value of an entry is added when any of its field names matches; the
                // FieldName list must be present.
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("org.id")) {
                        orgSet.addAll(listValue);
                    }
                    if (listFieldName.get(j).equals("depreuse.id")) {
                        depreuseSet.addAll(listValue);
                    }
                }
            }
        }

        if (schemelist != null) {
            List<QFilter> qFilters = filterParameter.getQFilters();
            // A scheme matching no book has already cleared the grid, so the cached sets and the
            // grid are left as they are.
            Boolean flag = setOrgAndDepreuse(qFilters.toArray(new QFilter[0]), orgSet, depreuseSet);
            if (flag) {
                return;
            }
        }
        getPageCache().put("orgSet", SerializationUtils.toJsonString(orgSet));
        getPageCache().put("depreuseSet", SerializationUtils.toJsonString(depreuseSet));
        refreshPage(true);

    }

    /**
     * Binds the filter container to the fa_depre entity and the fa_new_depre form and sets the
     * field names its columns filter on. It also registers the init and F7 listeners that limit
     * org choices to permitted ones.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setEntityId("fa_depre");
        CommonFilterColumn orgfilterap = (CommonFilterColumn) this.getControl("orgfilterap");
        orgfilterap.setFieldName(ORG);
        CommonFilterColumn depreusefilterap = (CommonFilterColumn) this.getControl("depreusefilterap");
        depreusefilterap.setFieldName(DEPREUSE);
        SchemeFilterColumn orgfilterschemeap = (SchemeFilterColumn) this.getControl("orgfilterschemeap");
        orgfilterschemeap.setFieldName("org.name");
        SchemeFilterColumn depreusefilterschemeap = (SchemeFilterColumn) this.getControl("depreusefilterschemeap");
        depreusefilterschemeap.setFieldName("depreuse.name");
        filterContainer.setBillFormId("fa_new_depre");
        filterContainer.addFilterContainerInitListener(this);
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * For any filter field whose name contains "org", limits F7 choices to orgs with visible asset
     * books; an empty map yields an "in" filter over an empty list.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        if (fieldName.contains(ORG)) {
            List<Long> orgIds = new ArrayList<>(getOrgIdAndNames().keySet());
            List<QFilter> qfilters = beforeFilterF7SelectEvent.getQfilters();
            qfilters.add(new QFilter("id", "in", orgIds));
        }
    }

    /**
     * Holds one grid row's data per book; the setters return this so rowToDepreVo can chain them.
     */
    static class DepreVo {
        private Long assetBookId;
        private Long orgId;
        private Long depreUseId;
        private Long startPeriodId;
        private Long curPeriodId;
        /**
         * Holds either the raw log status or the letter mapped from the depreciation record,
         * depending on which source rowToDepreVo used.
         */
        private String depreStatus;
        private Long creatorId;
        private Date createDate;

        public DepreVo setAssetBookId(Long assetBookId) {
            this.assetBookId = assetBookId;
            return this;
        }

        public DepreVo setOrgId(Long orgId) {
            this.orgId = orgId;
            return this;
        }

        public DepreVo setDepreUseId(Long depreUseId) {
            this.depreUseId = depreUseId;
            return this;
        }

        public DepreVo setStartPeriodId(Long startPeriodId) {
            this.startPeriodId = startPeriodId;
            return this;
        }

        public DepreVo setCurPeriodId(Long curPeriodId) {
            this.curPeriodId = curPeriodId;
            return this;
        }

        public DepreVo setDepreStatus(String depreStatus) {
            this.depreStatus = depreStatus;
            return this;
        }

        public DepreVo setCreatorId(Long creatorId) {
            this.creatorId = creatorId;
            return this;
        }

        public DepreVo setCreateDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }

        public Long getAssetBookId() {
            return assetBookId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getDepreUseId() {
            return depreUseId;
        }

        public Long getStartPeriodId() {
            return startPeriodId;
        }

        public Long getCurPeriodId() {
            return curPeriodId;
        }

        public String getDepreStatus() {
            return depreStatus;
        }

        public Long getCreatorId() {
            return creatorId;
        }

        public Date getCreateDate() {
            return createDate;
        }
    }

    /**
     * Builds a row from the book-and-log query. When the log status is null, it falls back to the
     * audited depreciation record for the same book and period, taking its mapped status, create
     * date and creator. Without either, the status stays null and refreshPage shows "A".
     */
    private DepreVo rowToDepreVo(Row row, Map<String, Object[]> bookIdPeriodId2DepreInfo) {
        DepreVo vo = new DepreVo().setAssetBookId(row.getLong("fid")).setOrgId(row.getLong("forgid"))
                .setDepreUseId(row.getLong("fdepreuse")).setStartPeriodId(row.getLong("fenableperiodid"))
                .setCurPeriodId(row.getLong("fcurrentperiodid")).setDepreStatus(row.getString("fstatus"))
                .setCreatorId(row.getLong("fcreatorid")).setCreateDate(row.getDate("fcreatetime"));
        // The log status is kept as read; only the fallback goes through getDepreStatus.
        if (vo.getDepreStatus() == null) {
            String key = vo.getAssetBookId() + "_" + vo.getCurPeriodId();
            Object[] depreInfo = bookIdPeriodId2DepreInfo.get(key);
            if (depreInfo != null) {
                vo.setDepreStatus(getDepreStatus(depreInfo[0]));
                vo.setCreateDate((Date) depreInfo[1]);
                vo.setCreatorId((Long) depreInfo[2]);
            }
        }
        return vo;
    }
}
