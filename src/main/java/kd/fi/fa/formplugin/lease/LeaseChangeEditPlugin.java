/*
 * Drives a lease change bill form, both when importing rows and when editing interactively. On
 * import, beforeImportData builds and saves a backup copy of the named lease contract that carries
 * the imported changes, then fills the bill's change items from it. afterImportData validates the
 * bill against that copy and the original, deleting the copy and cancelling the row on any error.
 * In the form, two embedded contract layout forms show the contract before and after the change in
 * separate panels. They are reloaded on bind, when the contract or change items change, and after
 * successful save, submit, unsubmit, audit or unaudit. The page ids of those embedded forms are
 * kept in the page cache, and the after-change id is handed to save and submit as an operation
 * variable.
 */
package kd.fi.fa.formplugin.lease;

import com.alibaba.fastjson.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 租赁变更单编辑插件
 */
public class LeaseChangeEditPlugin extends AbstractBillPlugIn {
    private static final String FA_CONTRACT_CHANGE_LAYOUT = "fa_contract_change_layout";
    private static final String AFT_CONTRACT_PANEL_AP = "aftcontractpanelap";
    private static final String BEF_CONTRACT_PANEL_AP = "befcontractpanelap";
    /**
     * Page cache keys that hold the page ids of the embedded before-change and after-change forms,
     * written on every panel reload; the after-change one is read in beforeDoOperation.
     */
    private static final String CACHE_BEF_CONTRACT_PAGE_ID = "cache_bef_contract_page_id";
    private static final String CACHE_AFT_CONTRACT_PAGE_ID = "cache_aft_contract_page_id";
    /**
     * Operations whose successful completion re-renders both contract panels, so the panels pick
     * up new ids and the new bill status.
     */
    private static final List<String> LOAD_CONTRACT_INFO_OP = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit");
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";
    /**
     * 日期数据格式化
     */
    private static final String FORMAT = "yyyy-MM-dd";

    /**
     * 导入时视为真的布尔文本
     */
    private static final Set<String> TRUE = new HashSet<>(Arrays.asList(ResManager.loadKDString("是", "LeaseChangeEditPlugin_7", "fi-fa-formplugin", new Object[0]), ResManager.loadKDString("真", "LeaseChangeEditPlugin_8", "fi-fa-formplugin", new Object[0]), ResManager.loadKDString("勾选", "LeaseChangeEditPlugin_9", "fi-fa-formplugin", new Object[0]), ResManager.loadKDString("对", "LeaseChangeEditPlugin_10", "fi-fa-formplugin", new Object[0]), "true", "yes", "ok"));

    /**
     * Attaches F7 filters so the contract picker and the change-item picker only offer entries the
     * rest of the plugin accepts.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit leaseContractCtrl = (BasedataEdit) this.getControl("leasecontract");
        leaseContractCtrl.addBeforeF7SelectListener(this::setFilterBefContractF7);
        BasedataEdit changeItemsCtrl = (BasedataEdit) this.getControl("changeitems");
        changeItemsCtrl.addBeforeF7SelectListener(this::setFilterBefChangeItemsF7);
    }

    /**
     * Renders both contract panels before binding, so an opened bill immediately shows its before
     * and after contracts.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.loadContractInfo();
    }

    /**
     * The order of steps is required: saveLeaseData puts the "changeitems" list and the saved
     * "changebakcontract" copy into sourceData, and setChangeItems and the lines below read them.
     * deleteLeaseContractMapping then strips those keys and every key that is not a property of
     * the change bill, so the import maps only bill fields. The backup copy is already saved to
     * the database at this point.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();

        // Throws and stops the row if the contract cannot be found, is not in business status A,
        // or the copy fails to save.
        this.saveLeaseData(sourceData);

        this.setChangeItems(sourceData);

        DynamicObject changebakcontract = (DynamicObject) sourceData.get("changebakcontract");
        // Set directly on the model because deleteLeaseContractMapping removes this key from
        // sourceData before the import maps it.
        this.getModel().setValue("changebakcontract", changebakcontract);
        this.getView().updateView();

        this.deleteLeaseContractMapping(sourceData);
    }

    /**
     * 取租赁合同各个分录的属性
     */
    private Map<String, DataEntityPropertyCollection> getLeaseEntryMap(DynamicObject leaseContract) {
        // Keys are the names of entry properties of fa_lease_contract, and values are the row
        // property collections taken from the given contract's own entry collections, used to
        // resolve imported column names inside each entry.
        Map<String, DataEntityPropertyCollection> leaseEntryMap = new HashMap<>(2);
        MainEntityType leaseEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");
        for (IDataEntityProperty prop : leaseEntityType.getProperties()) {
            String propName = prop.getName();
            if (prop instanceof EntryProp) {
                String entryName = prop.getName();
                DynamicObjectType entryObjectType = leaseContract.getDynamicObjectCollection(propName).getDynamicObjectType();
                leaseEntryMap.put(entryName, entryObjectType.getProperties());
            }
        }
        return leaseEntryMap;
    }

    /**
     * 根据租赁合同编号设置不为空字段的值，将设置后的租赁合同保存至后台
     */
    private void saveLeaseData(Map<String, Object> sourceData) {
        List<DynamicObject> saveLeaseData = new ArrayList<>(16);
        String billno = (String) ((Map<?, ?>) sourceData.get("leasecontract")).get("number");
        String org = (String) ((Map<?, ?>) sourceData.get("org")).get("number");

        QFilter qorg = new QFilter("org.number", "=", org);
        QFilter qnumber = new QFilter("number", "=", billno);
        // isbak "0" excludes earlier backup copies, so only the original contract with that number
        // in that organisation matches.
        QFilter qisbak = new QFilter("isbak", "=", "0");

        DynamicObject lease = BusinessDataServiceHelper.loadSingleFromCache("fa_lease_contract",
                new QFilter[]{qorg, qnumber, qisbak});
        if (null == lease) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到与录入编码对应的租赁合同：%s", "LeaseChangeEditPlugin_4", "fi-fa-formplugin", new Object[0]), billno));
        } else {
            String bizStatus = lease.getString("bizstatus");
            if (!LeaseContractBizStatus.A.name().equals(bizStatus)) {
                throw new KDBizException(ResManager.loadKDString("合同业务状态不是“正常”，请先完成相关业务后再变更。", "LeaseChangeEditPlugin_6", "fi-fa-formplugin", new Object[0]));
            }
            ((Map<String, Object>) sourceData.get("leasecontract")).put("importprop", "id");
            ((Map<String, Object>) sourceData.get("leasecontract")).put("id", lease.getLong("id"));

            List<String> changeItems = new ArrayList<>(16);
            // All edits go to this copy built from the original; the loaded original is not
            // modified here.
            DynamicObject saveLease = LeaseChangeUtil.buildChangeBakContract(lease);
            for (Map.Entry<String, Object> data : sourceData.entrySet()) {
                String fieldName = data.getKey();
                Object fieldValue = data.getValue();
                // The part after the prefix is a contract field name, recorded as a change item
                // and written onto the copy. For example, the key "changeitems_discountrate" adds
                // "discountrate" and sets the copy's discountrate from the cell.
                if (fieldName.contains("changeitems_")) {
                    String changeitem = fieldName.split("changeitems_")[1];
                    changeItems.add(changeitem);
                    this.setValues(fieldValue, changeitem, saveLease);
                }
                // A source key equal to an entry name with a non-empty array replaces that whole
                // entry on the copy, and the entry name itself becomes a change item. An empty
                // array leaves the entry as it was.
                Map<String, DataEntityPropertyCollection> leaseEntryMap = this.getLeaseEntryMap(saveLease);
                // 缓存分录序号和分录中的特殊字段对应的值
                Map<Integer, String> specialEntryPropMap = new HashMap<>(1);
                if (leaseEntryMap.containsKey(fieldName) && ((JSONArray) fieldValue).size() > 0) {
                    changeItems.add(fieldName);
                    DynamicObjectCollection leaseEntry = saveLease.getDynamicObjectCollection(fieldName);
                    DynamicObjectType entryObjectType = leaseEntry.getDynamicObjectType();
                    // Existing pay points are read before the entry is cleared, because imported
                    // pay rule rows take their paypoint by position from here and never from the
                    // import. For example, old rows seq 1 "B" and seq 2 blank give {1:"B", 2:"A"},
                    // so three imported rows get B, A and A.
                    if (fieldName.equals("payruleentryentity")) {
                        for (DynamicObject leaseEntryProp : leaseEntry) {
                            String paypoint = leaseEntryProp.getString("paypoint");
                            int seq = leaseEntryProp.getInt("seq");
                            if (StringUtils.isNotBlank(paypoint)) {
                                specialEntryPropMap.put(seq, paypoint);
                            } else {
                                specialEntryPropMap.put(seq, "A");
                            }
                        }
                    }
                    // Must come after the paypoint snapshot above, which reads the rows this
                    // clears.
                    leaseEntry.clear();
                    DataEntityPropertyCollection entryDt = leaseEntryMap.get(fieldName);
                    JSONArray jsonData = (JSONArray) fieldValue;
                    int index = 1;
                    for (Object obj : jsonData) {
                        Map<String, Object> fieldMap = (Map<String, Object>) obj;
                        DynamicObject entryDy = new DynamicObject(entryObjectType);
                        for (Map.Entry<String, Object> propMap : fieldMap.entrySet()) {
                            Object value = propMap.getValue();
                            // Columns that are not properties of the entry row are skipped without
                            // error.
                            IDataEntityProperty entryProp = entryDt.get(propMap.getKey());
                            if (null != entryProp) {
                                this.parseValue(entryProp, value, propMap.getKey(), entryDy);
                            }
                        }

                        // Rows are renumbered 1, 2, 3… in import order, whatever seq the import
                        // carried.
                        entryDy.set("seq", index);
                        if (fieldName.equals("payruleentryentity")) {
                            if (specialEntryPropMap.containsKey(index)) {
                                entryDy.set("paypoint", specialEntryPropMap.get(index));
                            } else {
                                entryDy.set("paypoint", "A");
                            }
                        }
                        index++;
                        leaseEntry.add(entryDy);
                    }
                }
            }

            // Runs after every field is set, so the derived values are computed from the imported
            // ones.
            fillAutoCalFields(saveLease, changeItems);

            sourceData.put("changeitems", changeItems);
            sourceData.put("changebakcontract", saveLease);
            saveLeaseData.add(saveLease);

            // An empty result aborts the row. If validation later fails, afterImportData deletes
            // this saved copy.
            Object[] save = SaveServiceHelper.save(saveLeaseData.toArray(new DynamicObject[0]));
            if (save.length == 0) {
                throw new KDBizException(ResManager.loadKDString("保存引入租赁合同失败。", "LeaseChangeEditPlugin_2", "fi-fa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Only a top-level change of leaseenddate triggers recalculating lease months, depreciation
     * months and the exemption flag. Only discountrate triggers the daily discount rate. Other
     * change items leave derived fields untouched.
     */
    private static void fillAutoCalFields(DynamicObject bakContract, List<String> changeItems) {
        DynamicObjectWrapper wrapper = new DynamicObjectWrapper(bakContract);
        if (changeItems.contains("leaseenddate")) {
            LeaseContractCal.setLeaseMonths(wrapper);
            LeaseContractCal.setDepreMonths(wrapper);
            LeaseContractCal.setIsExempt(wrapper);
        }
        if (changeItems.contains("discountrate")) {
            LeaseContractCal.setDailyDiscountRate(wrapper);
        }
    }

    /**
     * 给租赁合同不为空的字段赋值
     */
    private void setValues(Object fieldValue, String fieldName, DynamicObject leaseContract) {
        // Null cells are ignored. The name must match a non-entry property of fa_lease_contract,
        // otherwise nothing is set, though saveLeaseData has still recorded it as a change item.
        if (fieldValue != null) {
            MainEntityType leaseEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");
            for (IDataEntityProperty prop : leaseEntityType.getProperties()) {
                String propName = prop.getName();
                if (fieldName.equals(propName) && !(prop instanceof EntryProp)) {
                    this.parseValue(prop, fieldValue, fieldName, leaseContract);
                }
            }
        }
    }

    /**
     * 给租赁合同不通类型的字段赋值
     *
     * @param prop         字段的属性
     * @param fieldValue   字段的值
     * @param fieldName    字段的名称
     * @param leaseContract 租赁合同对象
     */
    private void parseValue(IDataEntityProperty prop, Object fieldValue, String fieldName, DynamicObject leaseContract) {
        // Converts the import text by property type. Combo and boolean values must arrive as
        // strings, base data as a map with "number" or as plain text, and dates as text in
        // yyyy-MM-dd.
        if (prop instanceof ComboProp) {
            List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
            if (items != null && !items.isEmpty()) {
                // Combo cells are matched against the display names of the items, not their stored
                // values. A multi-select cell is split on commas, and the stored result joins the
                // matching item values with commas in item order. For example, a cell naming items
                // X and Y stores "valueX,valueY".
                List<String> cellValueSplit = Arrays.asList(((String) fieldValue).split(","));
                List<String> values = new ArrayList<>();
                boolean isMulCombo = prop instanceof MulComboProp;
                for (ValueMapItem item : items) {
                    if (isMulCombo ? cellValueSplit.contains(item.getName().toString()) : item.getName().toString().equals(fieldValue)) {
                        values.add(item.getValue());
                        if (!isMulCombo) {
                            break;
                        }
                    }
                }
                // Non-blank text that matches no item throws, while blank text stores an empty
                // string.
                if(StringUtils.isNotBlank(fieldValue) && values.isEmpty()){
                    throw new KDBizException(String.format(ResManager.loadKDString("匹配不到下拉选项：%s", "LeaseChangeEditPlugin_11", "fi-fa-formplugin", new Object[0]), fieldValue));
                }
                fieldValue = String.join(",", values);
                leaseContract.set(fieldName, fieldValue);
                return;
            }
        } else if (prop instanceof BasedataProp) {
            // The lookup is by number only in the property's base entity. When no record matches,
            // the lookup's null result is stored as is.
            String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
            String baseDataNumber;
            if (fieldValue instanceof Map) {
                baseDataNumber = (String) ((Map<?, ?>) fieldValue).get("number");
            } else {
                baseDataNumber = fieldValue.toString();
            }
            QFilter qbaseNumber = new QFilter("number", "=", baseDataNumber);
            DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(baseEntityId, qbaseNumber.toArray());
            leaseContract.set(fieldName, baseData);
        } else if (prop instanceof DateProp) {
            Date date;
            try {
                // Parsing starts at the beginning of the text, so trailing text after a valid date
                // is ignored. SimpleDateFormat is lenient by default, so out-of-range parts roll
                // over instead of failing.
                date = new SimpleDateFormat("yyyy-MM-dd").parse(fieldValue.toString());
            } catch (ParseException e1) {
                throw new KDBizException(String.format(ResManager.loadKDString("日期转换失败：%s", "LeaseChangeEditPlugin_1", "fi-fa-formplugin", new Object[0]), fieldValue));
            }
            leaseContract.set(fieldName, date);
        } else if (prop instanceof BooleanProp) {
            // Case-insensitive match against the TRUE set; any other text stores false.
            leaseContract.set(fieldName, TRUE.contains(((String) fieldValue).toLowerCase()));
        } else {
            leaseContract.set(fieldName, fieldValue);
        }
    }

    /**
     * 设置租赁变更单可变更项目字段值
     *
     * @param sourceData 数据
     */
    private void setChangeItems(Map<String, Object> sourceData) {
        List<String> changeitemsList = (List<String>) sourceData.get("changeitems");
        QFilter qchangeNumber = new QFilter("number", "in", changeitemsList);
        QFilter qchangeType = new QFilter("topic", "=", "fa_lease_contract");

        Map<Object, DynamicObject> changeitemCol = BusinessDataServiceHelper.loadFromCache("fa_change_item",
                new QFilter[]{qchangeNumber, qchangeType});
        // Indexes the loaded items by number for the lookup below.
        Map<String, DynamicObject> changeMap = new HashMap<>(1);
        for (Map.Entry<Object, DynamicObject> dy : changeitemCol.entrySet()) {
            DynamicObject value = dy.getValue();
            String number = value.getString("number");
            changeMap.put(number, value);
        }

        DynamicObjectCollection changeitems = (DynamicObjectCollection) this.getModel().getValue("changeitems");
        DynamicObjectType objType = changeitems.getDynamicObjectType();
        for (String changeitemNumber : changeitemsList) {
            if (changeMap.containsKey(changeitemNumber)) {
                DynamicObject changeitemRow = new DynamicObject(objType);
                DynamicObject changeitem = changeMap.get(changeitemNumber);
                // Both the object and its id are set on the multi-select row.
                changeitemRow.set("fbasedataid", changeitem);
                changeitemRow.set("fbasedataid_id", changeitem.getLong("id"));
                changeitems.add(changeitemRow);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("根据模板字段：%s未找到对应可变更项目，请配置对应可变更项目", "LeaseChangeEditPlugin_5", "fi-fa-formplugin",
                        new Object[0]), changeitemNumber));
            }
        }
    }

    /**
     * 根据属性名称是否存在于变更单字段属性中，删除未映射的数据
     */
    private void deleteLeaseContractMapping(Map<String, Object> sourceData) {
        // Removed explicitly because both are property names of the change bill and would
        // otherwise survive the filter below, overwriting values already placed in the model.
        sourceData.remove("changeitems");
        sourceData.remove("changebakcontract");
        List<String> propNameList = new ArrayList<>(16);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_change_bill");
        for (IDataEntityProperty prop : mainEntityType.getProperties()) {
            propNameList.add(prop.getName());
        }
        sourceData.keySet().removeIf(key -> !propNameList.contains(key));
    }

    /**
     * Loads the backup copy and the original contract in one call, then runs the submit validation
     * of the change bill against them. If there are errors, the copy saved in saveLeaseData is
     * deleted and the import row is cancelled with all messages concatenated.
     */
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        // 副本合同id
        DynamicObject changebakcontract = (DynamicObject) model.getValue("changebakcontract");
        Long id = changebakcontract.getLong("id");
        // 原始合同id
        DynamicObject orileaseContract = (DynamicObject) model.getValue("leasecontract");
        Long oriContractId = orileaseContract.getLong("id");
        List<Long> contractIds = new ArrayList<>(2);
        contractIds.add(id);
        contractIds.add(oriContractId);
        DynamicObject[] changeBakContractArr = BusinessDataServiceHelper.load(contractIds.toArray(new Long[]{}),
                EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        // Map by id so each contract can be picked regardless of the order load returns them in.
        Map<Long, DynamicObject> id2LeaseContractMap = Arrays.stream(changeBakContractArr)
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        DynamicObject chgleaseObj = id2LeaseContractMap.get(id);
        DynamicObject orileaseObj = id2LeaseContractMap.get(oriContractId);

        List<String> errorInfo = LeaseChangeBillValidator.validate4Submit(
                this.getView().getModel().getDataEntity(true),
                chgleaseObj,
                orileaseObj);

        List<DynamicObject> deleteData = new ArrayList<>(16);
        if (errorInfo.size() > 0) {
            deleteData.add(changebakcontract);
            DeleteServiceHelper.delete(changebakcontract.getDynamicObjectType(),
                    deleteData.toArray(new DynamicObject[0]));
            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("租赁变更单导入失败：%s", "LeaseChangeEditPlugin_3", "fi-fa-formplugin", new Object[0]), String.join("", errorInfo)));
            e.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Reads the old value of the first change set, which addItemIfSelectedLeaseEndDate compares
     * with the new change-item list.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if ("leasecontract".equals(propName)) {
            this.loadContractInfo();
        } else if ("changeitems".equals(propName)) {
            // Must run before the reload, so any added pay rule item is already among the
            // changeFields handed to the after-change panel.
            this.addItemIfSelectedLeaseEndDate(oldValue);
            this.loadContractInfo();
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Hands the operation the page id of the embedded after-change form as variable
        // "aftPageId". It is null if that panel was never shown.
        if (OP_SAVE.equals(key) || "submit".equals(key)) {
            String aftPageId = this.getPageCache().get("cache_aft_contract_page_id");
            operate.getOption().setVariableValue("aftPageId", aftPageId);
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (LOAD_CONTRACT_INFO_OP.contains(key) && args.getOperationResult().isSuccess()) {
            this.loadContractInfo();
        }

    }

    private void setFilterBefContractF7(BeforeF7SelectEvent evt) {
        // Unboxes the bill's organisation id, so the picker needs an organisation to be set.
        // Candidates are limited to contracts of that asset unit with status C and business status
        // A that are not backup copies, the same business status that the import path requires.
        long orgId = (Long) this.getModel().getValue(Fa.id("org"));
        List<QFilter> filters = evt.getCustomQFilters();
        filters.add(new QFilter("assetunit", "=", orgId));
        filters.add(new QFilter("status", "=", BillStatus.C.name()));
        filters.add(new QFilter("bizstatus", "=", LeaseContractBizStatus.A.name()));
        filters.add(new QFilter("isbak", "=", false));
    }

    /**
     * 变更项目基础资料过滤
     *
     * @param evt 表单插件事件
     */
    private void setFilterBefChangeItemsF7(BeforeF7SelectEvent evt) {
        List<QFilter> filters = evt.getCustomQFilters();
        // Same topic restriction as the change-item lookup used during import.
        filters.add(new QFilter("topic", "=", "fa_lease_contract"));
    }

    /**
     * Acts only when leaseenddate is newly selected and payruleentryentity is not yet selected,
     * then appends the pay rule change item if one is configured. For example, going from
     * {discountrate} to {discountrate, leaseenddate} adds payruleentryentity. If leaseenddate was
     * already selected before, nothing is added, so a user can remove the pay rule item
     * afterwards. Rows without base data are ignored.
     */
    private void addItemIfSelectedLeaseEndDate(Object oldValue) {
        DynamicObjectCollection oldChangeItems = (DynamicObjectCollection) oldValue;
        Set<String> oldItemNumbers = new HashSet<>(oldChangeItems.size());

        for (DynamicObject dyn : oldChangeItems) {
            DynamicObject item = dyn.getDynamicObject("fbasedataid");
            if (item != null) {
                String number = item.getString("number");
                oldItemNumbers.add(number);
            }
        }

        if (oldItemNumbers.contains("leaseenddate")) {
            return;
        }

        DynamicObjectCollection changeItems = (DynamicObjectCollection) this.getModel().getValue("changeitems");
        Set<String> itemNumbers = new HashSet<>(changeItems.size());

        for (DynamicObject dyn : changeItems) {
            DynamicObject item = dyn.getDynamicObject("fbasedataid");
            if (item != null) {
                String number = item.getString("number");
                itemNumbers.add(number);
            }
        }

        if (itemNumbers.contains("leaseenddate") && !itemNumbers.contains("payruleentryentity")) {
            QFilter[] filters = new QFilter[]{new QFilter("topic", "=", "fa_lease_contract"), new QFilter("number", "=", "payruleentryentity")};

            DynamicObject payRuleChangeItem = BusinessDataServiceHelper.loadSingleFromCache("fa_change_item", filters);
            if (payRuleChangeItem != null) {
                // addNew appends to the model's collection, and the control is then refreshed to
                // show it.
                DynamicObject newItem = changeItems.addNew();
                newItem.set("fbasedataid", payRuleChangeItem);
                newItem.set("fbasedataid_id", payRuleChangeItem.getPkValue());
                this.getView().updateView("changeitems");
            }
        }

    }

    /**
     * 加载合同区域
     */
    private void loadContractInfo() {
        this.loadBefContract();
        this.loadAftContract();
    }

    /**
     * 加载变更前合同区域
     */
    private void loadBefContract() {
        // Priority: the befcontract field, then the lease contract value read through Fa.id. A
        // result of 0 makes showContractLayout pass organisation parameters instead of a record
        // id.
        long befContractId = 0L;
        DynamicObject befContract = (DynamicObject) this.getModel().getValue("befcontract");
        if (befContract != null) {
            befContractId = befContract.getLong("id");
        }

        if (befContractId == 0L) {
            befContractId = (Long) this.getModel().getValue(Fa.id("leasecontract"));
        }

        this.showContractLayout(befContractId, "befcontractpanelap", "bef");
    }

    /**
     * 加载变更后合同区域
     */
    private void loadAftContract() {
        // Priority: aftcontract, then the saved backup copy, then the original lease contract. So
        // before an import or save, the after panel shows the original contract.
        long aftContractId = 0L;
        DynamicObject aftContract = (DynamicObject) this.getModel().getValue("aftcontract");
        if (aftContract != null) {
            aftContractId = aftContract.getLong("id");
        }

        if (aftContractId == 0L) {
            aftContractId = (Long) this.getModel().getValue(Fa.id("changebakcontract"));
        }

        if (aftContractId == 0L) {
            aftContractId = (Long) this.getModel().getValue(Fa.id("leasecontract"));
        }

        this.showContractLayout(aftContractId, "aftcontractpanelap", "aft");
    }

    /**
     * 显示合同区域
     *
     * @param contractId    合同id
     * @param targetKey     面板id
     * @param type          类型（变更前/后）
     */
    private void showContractLayout(long contractId, String targetKey, String type) {
        // Opens fa_contract_change_layout inside the given panel. With a non-zero id it loads that
        // contract record, otherwise it passes the asset unit and related organisation to show.
        // Only the after panel receives the selected change-item numbers as JSON. Each call opens
        // a new embedded page and overwrites the cached page id for its side. Any type other than
        // "bef" is cached as the after side.
        BillShowParameter param = new BillShowParameter();
        param.setFormId("fa_contract_change_layout");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(targetKey);
        param.setHasRight(true);
        if (contractId != 0L) {
            param.setPkId(contractId);
        } else {
            Tuple<Long, Long> orgToShow = this.getOrgToShowContractLayout();
            param.setCustomParam("assetUnitToShow", orgToShow.item1.toString());
            param.setCustomParam("orgToShow", orgToShow.item2.toString());
        }

        if ("aft".equals(type)) {
            String changeFieldsJson = SerializationUtils.toJsonString(this.getChangeFields());
            param.setCustomParam("changeFields", changeFieldsJson);
        }

        param.setCustomParam("type", type);
        param.setCustomParam("changeBillStatus", this.getModel().getValue("billstatus"));
        this.getView().showForm(param);
        if ("bef".equals(type)) {
            this.getPageCache().put("cache_bef_contract_page_id", param.getPageId());
        } else {
            this.getPageCache().put("cache_aft_contract_page_id", param.getPageId());
        }

    }

    /**
     * @return 二元组，item1：所属资产组织id，item2：组织id
     */
    private Tuple<Long, Long> getOrgToShowContractLayout() {
        // The asset unit is the bill's org. Without one the panel cannot be shown and an error is
        // thrown.
        DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("org");
        if (assetUnit == null) {
            throw new KDBizException(ResManager.loadKDString("未找到资产组织，请重新打开页面。", "LeaseChangeEditPlugin_12", "fi-fa-formplugin", new Object[0]));
        } else {
            long assetUnitId = assetUnit.getLong("id");
            OrgRelationParam param = new OrgRelationParam();
            param.setToViewType("09");
            param.setFromViewType("10");
            param.setOrgId(assetUnitId);
            param.setDirectViewType("fromorg");
            param.setIncludeSelf(true);
            // The relation lookup includes the unit itself. The first returned id becomes item2,
            // or 0 when the list is empty.
            List<Long> fromOrgList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            return fromOrgList.isEmpty() ? new Tuple<>(assetUnitId, 0L) : new Tuple<>(assetUnitId, fromOrgList.get(0));
        }
    }

    private List<String> getChangeFields() {
        // Returns the numbers of the selected change items in row order. Every row must have its
        // base data set, since a row without it fails here.
        DynamicObjectCollection changeItems = (DynamicObjectCollection) this.getModel().getValue("changeitems");
        return changeItems.stream()
                .map(v -> v.getDynamicObject("fbasedataid").getString("number"))
                .collect(Collectors.toList());
    }
}
