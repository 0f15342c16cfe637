/*
 * Drives the edit form of the fixed-asset engineering bill, whose header field businesstype
 * selects one of two entry grids: "0" uses the add entry (assetsentryadd) and "1" uses the change
 * entry (assetsentrychange). The registerListener method narrows the F7 pickers for asset unit,
 * org, department, real card and cost center. After data binding, the form hides the grid that
 * does not match the type and locks the type when the bill has source bills. When the type is
 * edited, the form shows a confirmation, and confirmCallBack either clears the other grid or
 * reverts the choice. On submit, the must-input flags follow the current type.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaTransferUtils;

public class FaEngineerBillEditPlugin extends FaBillBaseFormPlugin {

    /**
     * Guards the business-type confirmation: the prompt is shown only while this is "0".
     * confirmCallBack sets it to "1" before reverting the type, so the revert's own
     * propertyChanged event does not raise a second prompt.
     */
    private String changeFlag = "0";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        // The asset-unit picker is filtered by a permission helper keyed on this page and the
        // fa_engineeringbill entity.
        final BasedataEdit assetUnitF7 = (BasedataEdit) getView().getControl("assetunit");
        assetUnitF7.addBeforeF7SelectListener(evt -> {
            FaFormPermissionUtil.beforeAssetUnitSelectV2(this.getView().getPageId(), evt, "fa_engineeringbill");
        });

        OrgEdit orgF7 = (OrgEdit) getControl("org");
        if (null != orgF7) {
            // Only leaf organisations are offered, and the org picker is narrowed by the current
            // model through the department helper.
            orgF7.setIsOnlyDisplayOrgLeaves(Boolean.TRUE);
            orgF7.addBeforeF7SelectListener(evt -> FaF7DeptUtils.orgDelegateAssetUnit(evt, this.getModel()));
        }

        // These two values are read once, at registration. The department and cost-center lambdas
        // below capture them, so they filter by the org and asset unit held at that moment, not by
        // later edits.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("assetunit");
        BasedataEdit deptF7 = (BasedataEdit) this.getControl("new_usedepartment");
        if (null != deptF7) {
            deptF7.addBeforeF7SelectListener(evt -> {
                FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Single selection is forced after the helper has prepared the department list.
                listShowParameter.setMultiSelect(Boolean.FALSE);
            });
        }

        BasedataEdit realCardF7 = (BasedataEdit) this.getControl("realcardid");
        if (null != realCardF7) {
            realCardF7.addBeforeF7SelectListener(evt -> beforeF7RealCardSelect(evt));
        }

        BasedataEdit costCenter = (BasedataEdit) getControl("costcentrer");
        costCenter.addBeforeF7SelectListener(evt -> FaF7CostCenterUtils.beforeCostCenterSelect(evt, org));
    }

    /**
     * On submit only, must-input rules are switched to match the business type. Type "0" requires
     * the add-entry fields and releases the change-entry fields, and type "1" does the reverse.
     * Any other value leaves the flags unchanged.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        String operateKey = formOperate.getType();
        IDataModel model = getModel();
        if("submit".equals(operateKey)) {
            if("0".equals(model.getValue("businesstype"))) {
                setAddEntryMustInput(Boolean.TRUE);
                setChangeEntryMustInput(Boolean.FALSE);
            }else if("1".equals(model.getValue("businesstype"))) {
                setAddEntryMustInput(Boolean.FALSE);
                setChangeEntryMustInput(Boolean.TRUE);
            }
        }
    }

    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        Long[] billId = {(Long)model.getValue("id")};
        // A non-empty map means the bill was generated from upstream bills, so its business type
        // is locked against edits.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("fa_engineeringbill", billId);
        if (sourceBills.size() > 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"businesstype"});
        }

        Object currencyPk = FaTransferUtils.getBaseCurrencyPK(model);
        // The base currency is taken from the transfer utility and written on every bind,
        // including bills that are only being opened.
        model.setValue("basecurrency", currencyPk);
        // Any value other than "0" is treated as a change bill, so a null type hides the add
        // panel.
        if("0".equals(model.getValue("businesstype"))){
            this.getView().setVisible(false, new String[]{"assetsinfo_detailchange"});
        }else{
            this.getView().setVisible(false, new String[]{"assetsinfo_detailadd"});
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change set's row is used, and it is also read for header fields such as
        // businesstype, where the row index is not used.
        int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        // A change to any of the four cost components recomputes totalamount on that same entry
        // row.
        if("constractamount".equals(propertyName) || "materialamount".equals(propertyName) || "equipmentamount".equals(propertyName) || "otheramount".equals(propertyName)) {
            this.updateTotalAmt(entryCurrentRowIndex, model);
        } else if("new_assetcat".equals(propertyName)) {
            setUnit(model, entryCurrentRowIndex);
        } else if("businesstype".equals(propertyName)) {
            if("0".equals(changeFlag)) {
                if("0".equals(model.getValue("businesstype"))){
                    // The confirmation says that switching the type will clear the entry data. The
                    // callback id names the new type: "add" when it became "0" and "change" when
                    // it became "1".
                    this.getView().showConfirm(ResManager.loadKDString("切换业务类型将清空分录数据，请确认是否切换", "FaEngineerBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("add", this));
                }else {
                    this.getView().showConfirm(ResManager.loadKDString("切换业务类型将清空分录数据，请确认是否切换", "FaEngineerBillEditPlugin_0", "fi-fa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change", this));
                }
            }
        } else if("realcardid".equals(propertyName)) {
            // Picking a real card refreshes bizdate for that row, and the add-new status of the
            // form is passed through to the helper.
            FaBizUtils.setDate(getView(), "bizdate", (DateEdit) this.getControl("bizdate"),
                    false, this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW), entryCurrentRowIndex);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("add".equals(callBackId)) {
            // On Cancel the previous type is restored ("add" came from a switch away from "1").
            // The flag is set first, so the propertyChanged event that setValue fires does not
            // prompt again.
            if ("Cancel".equals(messageBoxClosedEvent.getResultValue())) {
                changeFlag = "1";
                this.getModel().setValue("businesstype", "1");
            } else {
                this.getView().setVisible(false, new String[]{"assetsinfo_detailchange"});
                this.getView().setVisible(true, new String[]{"assetsinfo_detailadd"});
                // On OK, the rows of the grid that no longer applies are deleted after its panel
                // is hidden.
                model.deleteEntryData("assetsentrychange");
            }
        } else if ("change".equals(callBackId)) {
            if ("Cancel".equals(messageBoxClosedEvent.getResultValue())) {
                changeFlag = "1";
                // This branch mirrors the "add" branch: cancelling restores "0" and confirming
                // clears the add entry.
                this.getModel().setValue("businesstype", "0");
            } else {
                this.getView().setVisible(false, new String[]{"assetsinfo_detailadd"});
                this.getView().setVisible(true, new String[]{"assetsinfo_detailchange"});
                model.deleteEntryData("assetsentryadd");
            }
        }
    }

    /**
     * 不能重复选择分录中存在的真实卡片。
     * 排除已删除的卡片、租赁生成的卡片、初始化租赁生成的卡片
     */
    private void beforeF7RealCardSelect(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        List<QFilter> rangeFilterList = new ArrayList<>();
        // The filters are added to the picker's own QFilter list, so they combine with any filters
        // already there.
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();

        // The isbak filter compares against the character '0', not the string "0".
        rangeFilterList.add(new QFilter("isbak", "=", '0'));

        // The org is read through the org_id key, and the cast to long fails if no org is set.
        long orgId = (long) model.getValue("org_id");
        rangeFilterList.add(new QFilter("org", "=", orgId));
        rangeFilterList.add(new QFilter("bizstatus", "!=", "DELETE"));
        // Only cards whose billstatus is "C" can be chosen.
        rangeFilterList.add(new QFilter("billstatus", "=", "C"));
        rangeFilterList.add(new QFilter("sourceflag", "not in", Arrays.asList(SourceFlagEnum.LEASECONTRACT.name(),
                SourceFlagEnum.INITLEASECONTRACT.name())));

        // 过滤分录现有行中选择的真实卡片
        int count = model.getEntryRowCount("assetsentrychange");
        // Card ids are collected from every row of the change entry, and rows with no card are
        // skipped. For example, rows holding cards 11, null and 11 give the set {11}, so card 11
        // is excluded once.
        Set<Object> realCardIds = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            DynamicObject realCard = (DynamicObject) model.getValue("realcardid", i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
            }
        }

        // An empty set is skipped so that no "not in" filter with an empty list is built.
        if (!realCardIds.isEmpty()) {
            rangeFilterList.add(new QFilter("id", "not in", realCardIds));
        }

        filters.addAll(rangeFilterList);
    }

    /**
     * Sums the four amount fields of one row, with missing values counted as zero. For example,
     * contract 100, material 20.5, equipment null and other 5 give 125.5, which is written to
     * totalamount as the string "125.5".
     */
    private void updateTotalAmt(int entryCurrentRowIndex, IDataModel model) {
        BigDecimal contractAmount = this.getAmountValue(model.getValue("constractamount", entryCurrentRowIndex));
        BigDecimal materialAmount = this.getAmountValue(model.getValue("materialamount", entryCurrentRowIndex));
        BigDecimal equipmentAmount = this.getAmountValue(model.getValue("equipmentamount", entryCurrentRowIndex));
        BigDecimal otherAmount = this.getAmountValue(model.getValue("otheramount", entryCurrentRowIndex));
        BigDecimal totalAmount = contractAmount.add(materialAmount).add(equipmentAmount).add(otherAmount);
        this.getModel().setValue("totalamount", totalAmount.toString(), entryCurrentRowIndex);
    }

    private BigDecimal getAmountValue(Object value) {
        // The value is converted through toString, so any numeric model value becomes an exact
        // BigDecimal, and null becomes zero.
        return value != null ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }

    /**
     * When an asset category is chosen, its unit is copied into new_unit on the same row. If the
     * category or its unit is missing, the row is left unchanged.
     */
    private void setUnit(IDataModel model, int index) {
        DynamicObject assetCat = (DynamicObject)model.getValue("new_assetcat", index);
        if(null == assetCat || null == assetCat.getDynamicObject("unit")) {
            return;
        }

        model.setValue("new_unit", assetCat.getDynamicObject("unit").getPkValue(), index);
    }

    /**
     * Sets only must-input flags, not visibility. It marks the add entry as requiring rows and
     * marks its original value, category, name, unit, quantity, store place and using-department
     * columns as required or optional.
     */
    private void setAddEntryMustInput(Boolean flag) {
        EntryProp assetsentry = (EntryProp)getModel().getProperty("assetsentryadd");
        assetsentry.setEntryMustInput(flag);
        AmountProp originalval = (AmountProp)getModel().getProperty("originalval");
        originalval.setMustInput(flag);
        BasedataProp new_assetcat = (BasedataProp)getModel().getProperty("new_assetcat");
        new_assetcat.setMustInput(flag);
        TextProp new_assetname = (TextProp)getModel().getProperty("new_assetname");
        new_assetname.setMustInput(flag);
        BasedataProp new_unit = (BasedataProp)getModel().getProperty("new_unit");
        new_unit.setMustInput(flag);
        QtyProp new_assetqty = (QtyProp)getModel().getProperty("new_assetqty");
        new_assetqty.setMustInput(flag);
        BasedataProp new_storeplace = (BasedataProp)getModel().getProperty("new_storeplace");
        new_storeplace.setMustInput(flag);
        BasedataProp new_usedepartment = (BasedataProp)getModel().getProperty("new_usedepartment");
        new_usedepartment.setMustInput(flag);
    }

    /**
     * This is the change-entry counterpart, also flags only: it makes the real card and change
     * original value required or optional, and decides whether the change entry must have rows.
     */
    private void setChangeEntryMustInput(Boolean flag) {
        BasedataProp realcardid = (BasedataProp)getModel().getProperty("realcardid");
        realcardid.setMustInput(flag);
        AmountProp change_originalval = (AmountProp)getModel().getProperty("change_originalval");
        change_originalval.setMustInput(flag);
        EntryProp assetsentrychange = (EntryProp)getModel().getProperty("assetsentrychange");
        assetsentrychange.setEntryMustInput(flag);
    }
}
