/*
 * Home-page panel that shows, for each entity in entityNames, how many bills are not in status C
 * for the current org's asset book and period, and opens a filtered list when a count label is
 * clicked. init reads the org from the parent view's model, loads the book's depreciation use,
 * current period and period dates into fields, and registers one filter supplier per entity.
 * fillData then runs a count query per entity with its supplier's filter. click re-runs init and
 * passes the same filter, serialized, to the opened list.
 */
package kd.fi.fa.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFormUtils;

public class MainPageUnFinishedBill extends AbstractFormPlugin {

    /**
     * 主页未结单据过滤器
     */
    public static final String MAIN_PAGE_UN_FINISH_FILTER = "defortFilter";
    /**
     * Algorithm key for the count queries.
     */
    private final static String ALGO = "kd.fi.fa.formplugin.MainPageUnFinishedBill";
    private long orgId;
    private long depreuseId;
    private long curPeriodId;
    private Date beginDate;
    private Date endDate;
    /**
     * Each name is both a label control key and an entity name, and each needs a supplier in
     * filterSupplierMap for getCount and showForm.
     */
    private String[] entityNames =
        new String[]{"fa_card_fin", "fa_clearbill", "fa_depreadjustbill",
                "fa_change_dept", "fa_asset_devalue", "fa_asset_card"};
    /**
     * Filled by init; the suppliers read the fields at call time, so they use whatever values init
     * last stored.
     */
    private Map<String, Supplier<QFilter>> filterSupplierMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks on the labels whose keys match the entity names.
        addClickListeners(entityNames);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Counts are filled only when an org and its asset book were found; otherwise the labels
        // keep their initial text.
        boolean success = init();
        if (success) {
            fillData();
        }
    }

    private boolean init() {
        IDataModel model = getView().getParentView().getModel();
        orgId = FaFormUtils.getCardOrg(model);
        // An org id of 0 means no org is available, so init stops before setting any other field
        // or supplier.
        if (orgId == 0) {
            return false;
        }
        String fields = "id,curperiod,depreuse,curperiod.beginDate begindate,curperiod.enddate enddate";
        DynamicObject book = FaBizUtils.getAsstBookByOrg(orgId, fields);
        if (book == null) {
            return false;
        }

        depreuseId = book.getLong("depreuse");

        curPeriodId = book.getLong("curperiod");

        beginDate = book.getDate("begindate");
        endDate = book.getDate("enddate");

        filterSupplierMap.put("fa_asset_card", this::getAssetCardFilter);
        filterSupplierMap.put("fa_card_fin", this::getFinCardFilter);
        filterSupplierMap.put("fa_clearbill", this::getClearBillFilter);
        filterSupplierMap.put("fa_depreadjustbill", this::getDepreAdjustBillFilter);
        filterSupplierMap.put("fa_change_dept", this::getChangeBillFilter);
        filterSupplierMap.put("fa_asset_devalue", this::getAssetDevalueFilter);

        return true;
    }

    private QFilter getAssetDevalueFilter() {
        return new QFilter("org", "=", orgId).and(new QFilter("depreuse", "=", depreuseId))
                .and(new QFilter("devalueperiod", "=", curPeriodId))
                .and(new QFilter("billstatus", "!=", BillStatus.C.toString()));
    }

    /**
     * Change bills have no depreciation-use condition and are limited by change date within the
     * current period, both ends inclusive.
     */
    private QFilter getChangeBillFilter() {
        return new QFilter("org", "=", orgId).and(new QFilter("billstatus", "!=", BillStatus.C.toString()))
                .and(new QFilter("changedate", ">=", beginDate))
                .and(new QFilter("changedate", "<=", endDate));
    }

    private QFilter getDepreAdjustBillFilter() {
        return new QFilter("org", "=", orgId).and(new QFilter("depreuse", "=", depreuseId))
                .and(new QFilter("period", "=", curPeriodId))
                .and(new QFilter("billstatus", "!=", BillStatus.C.toString()));
    }

    /**
     * Clear bills are matched by clear date within the current period, both ends inclusive.
     */
    private QFilter getClearBillFilter() {
        return new QFilter("org", "=", orgId).and(new QFilter("billstatus", "!=", BillStatus.C.toString()))
                .and(new QFilter("cleardate", ">=", beginDate))
                .and(new QFilter("cleardate", "<=", endDate));
    }

    /**
     * Finance cards whose real card is merged are left out here; those are counted through
     * fa_asset_card instead.
     */
    private QFilter getFinCardFilter() {
        return new QFilter("org", "=", orgId).and(new QFilter("depreuse", "=", depreuseId))
                .and(new QFilter("billstatus", "!=", BillStatus.C.toString()))
                .and(new QFilter("period", "=", curPeriodId))
                .and(new QFilter(Fa.dot("realcard", "mergedcard"), "=", Boolean.FALSE));
    }

    /**
     * Counts only merged cards that have a finance entry whose finance card belongs to the current
     * period.
     */
    private QFilter getAssetCardFilter() {
        return new QFilter("org", "=", orgId).and(new QFilter("billstatus", "!=", BillStatus.C.toString()))
                .and(new QFilter("mergedcard", "=", Boolean.TRUE))
                .and(new QFilter(Fa.dot("finentry", "fincard", "period"), "=", curPeriodId));
    }

    private void fillData() {
        for (String entityName : entityNames) {
            ((Label)getControl(entityName)).setText(getCount(entityName) +  "");
        }
    }

    private int getCount(String entityName) {
        // count(1) yields a single row; the try block closes the DataSet.
        try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO, entityName, "count(1) count", filterSupplierMap.get(entityName).get().toArray(), null)) {
            // A null or empty result counts as 0.
            if (ds == null || !ds.hasNext()) {
                return 0;
            }

            return ds.next().getInteger("count");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        // Reloads the org, book and period before opening the list; the result is ignored, and if
        // no supplier was ever registered showForm opens nothing.
        init();

        showForm(key);
    }

    private void showForm(String entityName) {
        // Keys without a supplier open nothing.
        if (!filterSupplierMap.containsKey(entityName)) {
            return;
        }

        ListShowParameter para = new ListShowParameter();
        para.setBillFormId(entityName);
        para.setFormId("bos_list");
        para.setCustomParam("org", String.valueOf(orgId));
        para.setCustomParam("depreuse", depreuseId);
        para.setCustomParam("finaccountdate", "ismainpage");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        // The list receives the same filter that produced the count, serialized under
        // MAIN_PAGE_UN_FINISH_FILTER, so the rows it shows match the number on the label.
        para.setCustomParam(MAIN_PAGE_UN_FINISH_FILTER, filterSupplierMap.get(entityName).get().toSerializedString());

        getView().showForm(para);
    }
}
