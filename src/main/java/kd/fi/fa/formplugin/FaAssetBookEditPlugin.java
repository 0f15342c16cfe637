/*
 * Drives the asset book edit form: it narrows the organization and start-period pickers, fills
 * dependent fields when the organization, depreciation use or depreciation system changes, and
 * checks rows during import. When the chosen depreciation use is flagged default, the form takes a
 * shared mutex on the organization under "leaseInit2AssetBook". It then copies that organization's
 * lease initialization settings into the book and disables those fields. The locked organization
 * id is kept in the page cache under the class name, so the next organization or use change, and
 * pageRelease, can release it. Import calls initImportData over all rows, beforeImportData per row
 * to resolve the depreciation system id, then afterImportData to set derived fields.
 */
package kd.fi.fa.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaBillImportOrgCheckUtil;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * Holds no fields of its own; the only state carried between events is the locked organization id
 * in the page cache.
 */
public class FaAssetBookEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getModel();
        // Registers this plugin for item clicks on the main toolbar.
        this.addItemClickListeners(new String[] { "tbmain" });

        BasedataEdit orgEdit = this.getControl("org");

        // Limits the organization picker to leaf organizations the user may reach for the asset
        // book entity, through the shared permission helper with "10" as passed.
        orgEdit.addBeforeF7SelectListener((evt) -> {
            FaFormPermissionUtil.beforeOrgSelect_newPermissionLeafOrgV2(this.getView(), evt, "fa_assetbook", "10");
        });

        BasedataEdit baseEdit = this.getControl("startperiod");
        // The filters are rebuilt each time the picker opens, so they follow the period type and
        // depreciation use on the form at that moment.
        baseEdit.addBeforeF7SelectListener((e1) -> {

            // Unboxing needs a period type on the form; the depreciation system branch of
            // propertyChanged is what fills it.
            long periodType = (Long) model.getValue("periodtype_id");
            QFilter typeF = new QFilter("periodtype" ,"=" ,periodType);
            // Adjustment periods are excluded here, and the import check in initImportData rejects
            // them too.
            QFilter adjustFilter = new QFilter("isadjustperiod" ,"=" ,false);
            ListShowParameter showParameter = (ListShowParameter) e1.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.add(typeF);
            qFilters.add(adjustFilter);

            // For a default (main-book) use, the start period is capped at the start period of the
            // same organization's lease initialization, comparing period ids; with no lease
            // initialization record no cap is added.
            boolean isDefault = model.getDataEntity().getBoolean(Fa.dot("depreuse", "default"));
            if (isDefault) {
                Long orgId = (Long) model.getValue(Fa.id("org"));
                DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "startperiod",
                                                                      new QFilter[] {
                                                                              new QFilter("org", "=",
                                                                                          orgId) });
                if (leaseInit != null) {
                    qFilters.add(
                            new QFilter("id", "<=", leaseInit.getLong("startperiod")));
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        IDataModel dataModel = this.getModel();
        String entityTypeName = dataModel.getDataEntityType().toString();
        // Status B is set only when the entity type's string form equals "fa_assetbook".
        if ("fa_assetbook".equals(entityTypeName)) {
            dataModel.setValue("status", BillStatus.B.toString());
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object initGuideOrgId = formShowParameter.getCustomParam("initGuide.orgId");
        // When opened from the initialization guide with an organization id parameter, the
        // organization and the use numbered "01" are preset and the book name and number are
        // derived from them.
        if (initGuideOrgId != null) {
            dataModel.setValue("org", initGuideOrgId);
            // 设置默认折旧用途
            dataModel.setValue("depreuse", QueryServiceHelper.queryOne("fa_depreuse", "id", new QFilter("number", "=", "01").toArray()).get("id"));
            setBookName(dataModel);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String property = e.getProperty().getName();

        if ("startperiod".equalsIgnoreCase(property)) {
            // The current period starts out equal to the start period, so each start-period change
            // is copied into curperiod.
            Object enablePeriod = e.getChangeSet()[0].getNewValue();
            model.setValue("curperiod", enablePeriod);

        } else if ("depreuse".equals(property)) {
            // Fields are re-enabled first; requireMutexBatch then disables them again only if the
            // new organization and use form a main book with a lease initialization record.
            setEnable(true);
            requireMutexBatch();
        } else if ("org".equals(property)) {
            setEnable(true);
            requireMutexBatch();
        } else if ("depresystem".equals(property)) {

            // A new depreciation system makes any chosen periods doubtful, so both are cleared
            // before its settings are copied.
            model.setValue("startperiod", null);
            model.setValue("curperiod", null);
            // A cleared system has no settings to copy.
            if (model.getValue("depresystem") == null) {
                return;
            }

            Long depreSystemId = ((DynamicObject) model.getValue("depresystem")).getLong("id");

            String fields = "basecurrency,exchangetable,periodtype";
            QFilter qFilter = new QFilter("id", "in", depreSystemId);
            DynamicObject depreSystem = QueryServiceHelper.queryOne("fa_depresystem", fields, new QFilter[] { qFilter });

            // Each setting is copied only when non-zero, so a system without one leaves the form's
            // current value in place.
            if (depreSystem.getLong("basecurrency") != 0) {
                model.setValue("basecurrency", depreSystem.getLong("basecurrency"));
            }
            if (depreSystem.getLong("exchangetable") != 0) {
                model.setValue("exchangetable", depreSystem.getLong("exchangetable"));
            }
            if (depreSystem.getLong("periodtype") != 0) {
                model.setValue("periodtype", depreSystem.getLong("periodtype"));
            }

        } else if ("periodtype".equalsIgnoreCase(property)) {
            // A start period belongs to one period type, so changing the type clears it.
            model.setValue("startperiod", null);
        }
    }

    /**
     * Any lock this page already holds is released before a new one is taken, so switching from
     * organization 100 to 200 releases 100 and then requests 200.
     */
    private void requireMutexBatch() {
        String org = this.getPageCache().get(this.getClass().getName());
        if (org != null) {
            FaMutexRequireUtil.batchRelease("fa_assetbook", Collections.singletonList(Long.parseLong(org)),
                                            "leaseInit2AssetBook", "add");
        }

        DynamicObject assetBook = this.getModel().getDataEntity();
        DynamicObject depreUse = assetBook.getDynamicObject("depreuse");
        // With no use chosen there is nothing to lock and name and number are not rebuilt.
        if (depreUse == null) {
            return;
        }

        boolean isDefault = depreUse.getBoolean("default");
        if (isDefault) {
            Long orgId = assetBook.getLong(Fa.id("org"));
            Set<Long> lockIds = FaMutexRequireUtil.requireMutexBatch("fa_assetbook", Collections.singletonList(orgId),
                                                                     "leaseInit2AssetBook", "add");
            // An empty result means the organization is held elsewhere under the same key, for
            // example by lease initialization editing; the policy fields stay disabled and name
            // and number are not rebuilt.
            if (lockIds.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("当前组织正在编辑租赁初始化，暂时不能编辑该组织的主账簿信息。",
                                                                   "FaAssetBookEditPlugin_9", "fi-fa-formplugin",
                                                                   new Object[] {}));
                setEnable(false);
                return;
            } else {
                // Stores the locked organization so the next call and pageRelease know which lock
                // to release.
                this.getPageCache().put(this.getClass().getName(), orgId.toString());
            }

            String field = Fa.comma("depresystem", "basecurrency", "exchangetable",
                                     "periodtype", "curperiod");
            DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", field,
                                                                  new QFilter[] {
                                                                          new QFilter("org", "=", orgId) });
            // The book takes its policy, currency, exchange table and period type from the lease
            // initialization, and its start period from that record's current period; all are then
            // disabled except start period, which stays editable under the cap set in the
            // start-period picker.
            if (leaseInit != null) {
                IDataModel model = this.getModel();
                model.setValue("depresystem", leaseInit.getLong("depresystem"));
                model.setValue("basecurrency", leaseInit.getLong("basecurrency"));
                model.setValue("exchangetable", leaseInit.getLong("exchangetable"));
                model.setValue("periodtype", leaseInit.getLong("periodtype"));
                model.setValue("startperiod", leaseInit.getLong("curperiod"));

                setEnable(false);
                this.getView().setEnable(true, "startperiod");
            }
        }
        // Reached for non-default uses, and for default uses once the lock was taken.
        setBookName(this.getModel());
    }

    /**
     * Toggles the same five fields that requireMutexBatch may copy from the lease initialization
     * record.
     */
    private void setEnable(boolean canEdit) {
        IFormView view = this.getView();
        view.setEnable(canEdit, "depresystem");
        view.setEnable(canEdit, "basecurrency");
        view.setEnable(canEdit, "exchangetable");
        view.setEnable(canEdit, "periodtype");
        view.setEnable(canEdit, "startperiod");
    }

    /**
     * Runs when the page is released and frees the organization lock this page took, so the lease
     * initialization side can acquire it again.
     */
    public void pageRelease(EventObject e) {
        String org = this.getPageCache().get(this.getClass().getName());
        if (org != null) {
            FaMutexRequireUtil.batchRelease("fa_assetbook", Collections.singletonList(Long.parseLong(org)),
                                            "leaseInit2AssetBook", "add");
        }
    }

    /**
     * Name and number are organization value followed by use value, e.g. organization number
     * "1001" and use number "01" give "100101"; initImportData builds the number the same way. If
     * either is missing both are cleared; ismainbook follows the use's default flag.
     */
    public void setBookName(IDataModel model) {

        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
        if (org != null && depreuse != null) {
            model.setValue("name", org.getString("name") + depreuse.getString("name"));
            model.setValue("number", org.getString("number") + depreuse.getString("number"));
        } else {
            model.setValue("name", null);
            model.setValue("number", null);
        }
        if (depreuse != null) {
            model.setValue("ismainbook", depreuse.getBoolean("default"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        final IDataModel model = this.getModel();
        // Unboxing needs an organization id on the model.
        final long org = (Long) (model.getValue("org_id"));
        // For a new record whose organization is not among the user's permitted leaf
        // organizations, the first permitted one is chosen instead and the rest of the method is
        // skipped; an empty permitted list leaves the organization as it is.
        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
            final List<Long> orgIds = FaPermissionUtils.getPermissionLeafOrgIdsV2(getView().getPageId(), "fa_assetbook",
                                                                                   "47156aff000000ac",
                                                                                   "10");
            if (!orgIds.contains(org) && orgIds.size() > 0) {
                model.setValue("org", orgIds.get(0));
                return;
            }
        }
        // In edit mode, if financial cards exist for this organization and use, or lease real
        // cards exist for the organization, the organization, use and all policy fields are
        // disabled.
        if (OperationStatus.EDIT == getView().getFormShowParameter().getStatus()) {
            final long depreuse = (Long) (model.getValue("depreuse_id"));
            final boolean existsFinCard = FaUtils.existsFincardByOrgAndDepreuse(org, depreuse);
            boolean leaseRealCard = FaUtils.existsLeaseRealCard(org);
            if (existsFinCard || leaseRealCard) {
                if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                    getView().setEnable(Boolean.FALSE, new String[] {"org"});
                    getView().setEnable(Boolean.FALSE, new String[] {"depreuse"});
                    getView().setEnable(Boolean.FALSE, new String[] {"depresystem"});
                    getView().setEnable(Boolean.FALSE, new String[] {"startperiod"});
                    getView().setEnable(Boolean.FALSE, new String[] {"basecurrency"});
                    getView().setEnable(Boolean.FALSE, new String[] {"exchangetable"});
                    getView().setEnable(Boolean.FALSE, new String[] {"periodtype"});
                }
            }
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {

        super.initImportData(e);

        // Each row is checked in order and stops at its first problem, which is reported by row
        // index with addCancelMessage; reference data is loaded in batches rather than per row.
        List<Map<String, Object>> data = e.getSourceDataList();

        // Organization permission is checked for all rows before the field checks below.
        FaBillImportOrgCheckUtil.checkOrgPermission(this.getView().getPageId(), e, "fa_assetbook", "org",
                                                    "10");

        // 收集数据到Set
        Set<String> queryPeriodTypeNums = new HashSet<>(10);
        // Sets remove duplicate numbers so each reference query gets a distinct list.
        Set<String> queryOrgNums = new HashSet<>(data.size());
        Set<String> queryDepreNums = new HashSet<>(10);
        Set<String> periodNums = new HashSet<>(data.size());

        for (Map<String, Object> map : data) {

            // Assumes every row carries periodtype, org, depreuse and startperiod maps, each with
            // a number entry.
            Map<String, String> pt = (Map<String, String>) map.get("periodtype");
            String number = pt.get("number");
            queryPeriodTypeNums.add(number);

            Map<String, String> org = (Map<String, String>) map.get("org");
            String orgnum = org.get("number");
            queryOrgNums.add(orgnum);

            Map<String, String> depreUse = (Map<String, String>) map.get("depreuse");
            String depreUseNum = depreUse.get("number");
            queryDepreNums.add(depreUseNum);

            Map<String, String> sp = (Map<String, String>) map.get("startperiod");
            periodNums.add(sp.get("number"));
        }

        // 加载期间类型
        DynamicObjectCollection periodTypeArray = QueryServiceHelper.query("bd_period_type", "id,number",
                                                                           new QFilter[] {
                                                                                   new QFilter("number", "in",
                                                                                               queryPeriodTypeNums) });
        // Lookup maps are keyed by number; a number missing from a result maps to null, which the
        // row loop reports.
        Map<String, DynamicObject> periodTypeMap = convertDynamicObjectArray2Map(periodTypeArray);
        // 加载期间
        DynamicObjectCollection periodArray = QueryServiceHelper.query("bd_period", "id,number,periodtype,isadjustperiod",
                                                                       new QFilter[] {
                                                                               new QFilter("number", "in", periodNums),
                                                                               new QFilter("periodtype.number", "in",
                                                                                           queryPeriodTypeNums) });
        Map<String, DynamicObject> periodMap = new HashMap<>(periodArray.size());
        for (DynamicObject obj : periodArray) {
            String periodNum = obj.getString("number");
            Long periodtype = obj.getLong("periodtype");
            // Periods are keyed by number plus period type id, since one period number can exist
            // under several types; period "P01" of type 5 is stored as "P01/5", and the row lookup
            // builds the same key from its start-period number and resolved type id.
            periodMap.put(periodNum + "/" + periodtype, obj);
        }

        // 加载业务组织
        DynamicObjectCollection bosOrgArray = QueryServiceHelper.query("bos_org", "id,number",
                                                                       new QFilter[] {
                                                                               new QFilter("number", "in", queryOrgNums) });
        Map<String, DynamicObject> bosOrgMap = convertDynamicObjectArray2Map(bosOrgArray);
        // 加载折旧用途
        DynamicObjectCollection depreUseArray = QueryServiceHelper.query("fa_depreuse", "id,number",
                                                                         new QFilter[] {
                                                                                 new QFilter("number", "in", queryDepreNums) });
        Map<String, DynamicObject> depreUseMap = convertDynamicObjectArray2Map(depreUseArray);

        // Starts at -1 because it is incremented at the top of each pass, giving 0 for the first
        // row.
        int index = -1;
        for (Map<String, Object> map : data) {

            index++;
            Map<String, String> pt = (Map<String, String>) map.get("periodtype");
            Map<String, String> sp = (Map<String, String>) map.get("startperiod");

            DynamicObject periodType = periodTypeMap.get(pt.get("number"));
            if (periodType == null) {
                e.addCancelMessage(index, 0, 0,
                                   ResManager.loadKDString("不存在该期间类型，请确认录入是否正确。", "FaAssetBookEditPlugin_0",
                                                           "fi-fa-formplugin", new Object[] {}));
                continue;
            }

            DynamicObject period = periodMap.get(sp.get("number") + "/" + periodType.get("id"));
            if (period == null) {
                e.addCancelMessage(index, 0, 0,
                                   ResManager.loadKDString("不存在该会计期间，请确认录入是否正确。", "FaAssetBookEditPlugin_1",
                                                           "fi-fa-formplugin", new Object[] {}));
                continue;
            }
            boolean adjustPeriod = period.getBoolean("isadjustperiod");
            if (adjustPeriod) {
                e.addCancelMessage(index, 0, 0,
                                   ResManager.loadKDString("启用期间(%s)不能为调整期。", "FaAssetBookEditPlugin_6",
                                                           "fi-fa-formplugin", new Object[] { sp.get("number") }));
                continue;
            } else {
                // Writes the resolved period id back into the row's startperiod map, fixing the
                // exact period for the import.
                sp.put("id", period.get("id").toString());
            }

            map.get("ismainbook");

            // 业务组织
            Map<String, String> org = (Map<String, String>) map.get("org");
            String orgnum = org.get("number");
            DynamicObject orgObj = bosOrgMap.get(orgnum);
            if (orgObj == null) {
                e.addCancelMessage(index, 0, 0,
                                   ResManager.loadKDString("不存在编码为%s的组织", "FaAssetBookEditPlugin_4",
                                                           "fi-fa-formplugin", new Object[] { orgnum }));
                continue;
            }
            // 折旧用途
            Map<String, String> depreUse = (Map<String, String>) map.get("depreuse");
            String depreUseNum = depreUse.get("number");
            DynamicObject depreuseObj = depreUseMap.get(depreUseNum);
            if (depreuseObj == null) {
                e.addCancelMessage(index, 0, 0,
                                   ResManager.loadKDString("不存在编码为%s的折旧用途", "FaAssetBookEditPlugin_5",
                                                           "fi-fa-formplugin", new Object[] { depreUseNum }));
                continue;
            }
            // 账簿编码
            String number = orgnum + depreUseNum;
            map.put("number", number);

            // 避免账簿已存在,且是启用状态
            DynamicObject existsBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,status,depreuse",
                                                                new QFilter[] {
                                                                        new QFilter("org", "=",
                                                                                    orgObj.get("id")),
                                                                        new QFilter("depreuse", "=",
                                                                                    depreuseObj.getLong("id")) });
            if (existsBook == null) {
                continue;
            } else {
                String status = existsBook.getString("status");
                if ("C".equals(status)) {
                    e.addCancelMessage(index, 0, 0,
                                       ResManager.loadKDString("当前组织(%s)账簿已经启用,不允许修改", "FaAssetBookEditPlugin_3",
                                                               "fi-fa-formplugin", new Object[] { orgnum }));
                } else {
                    continue;
                }
            }
        }

    }

    /**
     * Builds a number-to-object map; for duplicate numbers the later object wins. Null or empty
     * input gives an immutable empty map, so lookups return null.
     */
    private Map<String, DynamicObject> convertDynamicObjectArray2Map(DynamicObjectCollection array) {

        if (array == null || array.size() == 0) {
            return Collections.emptyMap();
        }

        // Load factor 1 with capacity equal to size lets all entries fit in the initial table.
        Map<String, DynamicObject> dynamicMap = new HashMap<>(array.size(), 1);
        for (DynamicObject obj : array) {
            dynamicMap.put(obj.getString("number"), obj);
        }
        return dynamicMap;

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Resolves the depreciation system for one row among those the row's organization may use.
        final Map<String, Object> sourceData = e.getSourceData();

        Map<String, Object> depresystem = (Map<String, Object>) sourceData.get("depresystem");
        Map<String, Object> org = (Map<String, Object>) sourceData.get("org");
        final String orgNumber = (String) org.get("number");
        final Object number = depresystem.get("number");

        // Marks the depresystem reference to be matched by id, which is filled in below.
        depresystem.put("importprop", "id");

        // 查询业务组织
        final QFilter[] filters = { new QFilter("number", "=", orgNumber),
                new QFilter("status", "=", BillStatus.C) };
        final DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org", filters);
        if (orgObject == null) {
            e.setCancel(true);
            e.addCancelMessage(0, 0, ResManager.loadKDString("不存在编码为%s的组织", "FaAssetBookEditPlugin_4",
                                                             "fi-fa-formplugin", new Object[] { orgNumber }));
            return;
        }

        // 查询该组织可用的资产政策
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("fa_depresystem", orgObject.getLong("id"));
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObjectCollection policies = QueryServiceHelper.query("fa_depresystem", "id,number,createorg",
                                                                    new QFilter[] { baseDataFilter, numberFilter });

        // 没有找到
        if (policies.isEmpty()) {
            e.setCancel(true);
            e.addCancelMessage(0, 0,
                               ResManager.loadKDString("该组织不存在编码为%s的可用资产政策", "FaAssetBookEditPlugin_7",
                                                       "fi-fa-formplugin", new Object[] { number }));
            return;
        }

        // 找到一个，是它
        if (policies.size() == 1) {
            // A single match is taken as is.
            depresystem.put("id", policies.get(0).getLong("id"));
            return;
        }

        // 多个，找自己的
        Long depreId = null;
        // Among several matches, the one created by the row's organization is chosen; the loop
        // stops at the first such one.
        for (final DynamicObject policy : policies) {
            final long createorg = policy.getLong("createorg");
            if (createorg == orgObject.getLong("id")) {
                depreId = policy.getLong("id");
                break;
            }

        }

        // No system created by the organization itself means the number is ambiguous and the row
        // is cancelled.
        if (depreId == null || depreId.equals(0L)) {
            e.setCancel(true);
            e.addCancelMessage(0, 0,
                               ResManager.loadKDString("该组织下存在多个编码为%s的资产政策", "FaAssetBookEditPlugin_8",
                                                       "fi-fa-formplugin", new Object[] { number }));
            return;
        }
        depresystem.put("id", depreId);

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // After each imported row, current period is set from start period and ismainbook from the
        // use's default flag, as propertyChanged and setBookName do in interactive edits.
        Object startPeriod = getModel().getValue("startperiod");
        getModel().setValue("curperiod", startPeriod);

        DynamicObject depreUse = getModel().getDataEntity().getDynamicObject("depreuse");
        // Assumes the imported row has a depreciation use.
        getModel().setValue("ismainbook", depreUse.getBoolean("default"));
    }

}
