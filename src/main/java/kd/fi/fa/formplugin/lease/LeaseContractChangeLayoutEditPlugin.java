/*
 * Configures a lease contract form shown as the before or after side of a lease change. Its
 * behaviour is driven entirely by custom parameters on the form show parameter. Before binding
 * data it fills asset unit and organisation for a blank bill and sets the title label. It then
 * disables fields and re-enables only the listed change items when the after-side change bill is
 * in status A. Locking must precede unlocking, because unlocking re-enables a subset of what was
 * just disabled.
 */
package kd.fi.fa.formplugin.lease;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.Label;

/**
 * 租赁合同变更信息布局查看插件
 */
public class LeaseContractChangeLayoutEditPlugin extends AbstractBillPlugIn {

    // 参数key

    /**
     * 变更前/后标记
     */
    protected static final String PARAM_TYPE = "type";
    /**
     * 变更单中的可变更项
     */
    protected static final String PARAM_CHANGE_FIELDS = "changeFields";

    /**
     * 变更单状态
     */
    protected static final String PARAM_CHANGE_BILL_STATUS = "changeBillStatus";

    /**
     * 显示变更的资产单元
     */
    protected static final String PARAM_ASSET_UNIT_TO_SHOW = "assetUnitToShow";
    /**
     * 影响的组织
     */
    protected static final String PARAM_ORG_TO_SHOW = "orgToShow";

    // 参数值

    /**
     * 变更前
     */
    protected static final String TYPE_BEF = "bef";
    /**
     * 变更后
     */
    protected static final String TYPE_AFT = "aft";

    /**
     * Key of the label control whose text shows the before or after caption.
     */
    private static final String TITLE_LAB = "titlelab";

    /**
     * 页面控件-组件联动关系
     */
    private static final Map<String, List<String>> RELATIVE_CONTROL = new HashMap<>(4);

    static {
        // 付款计划规则信息
        List<String> ruleEntryRelativeControl = new ArrayList<>(5);
        // Unlocking the payment rule entry also unlocks these five linked controls. Locking the
        // after side disables them all.
        ruleEntryRelativeControl.add("advconbaritemap");
        ruleEntryRelativeControl.add("advconbaritemap1");
        ruleEntryRelativeControl.add("advconbaritemap2");
        ruleEntryRelativeControl.add("advconbaritemap3");
        ruleEntryRelativeControl.add("generatepayplan");
        RELATIVE_CONTROL.put("payruleentryentity", ruleEntryRelativeControl);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // With afterCreateNewData turned off, handlers bound to that event do not run for new data
        // on this form.
        super.createNewData(e);

        // 阻止模板插值
        e.setFireAfterCreateNewData(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Order matters: swapping setLockFields and setUnLockFields would disable the change items
        // right after enabling them.
        setOrgForEmptyBill();

        setTitleLab();
        setLockFields();
        setUnLockFields();
    }

    /**
     * 模板生成的空单据-设置资产单元和组织
     */
    private void setOrgForEmptyBill() {
        String assetUnitToShow = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ASSET_UNIT_TO_SHOW);
        String orgToShow = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ORG_TO_SHOW);
        // Both parameters must be non-blank. Each is parsed with Long.valueOf, so a non-numeric
        // value throws NumberFormatException.
        if (StringUtils.isNotBlank(assetUnitToShow) && StringUtils.isNotBlank(orgToShow)) {
            // 初始化状态下赋值，不触发值变更
            this.getModel().beginInit();
            this.getModel().setValue("assetunit", Long.valueOf(assetUnitToShow));
            this.getModel().setValue("org", Long.valueOf(orgToShow));
            this.getModel().endInit();
        }
    }

    /**
     * 区分页面是变更前还是变更后
     */
    private void setTitleLab() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TYPE);

        // A missing type keeps the label's designed text, and an unrecognised value also leaves it
        // unchanged.
        if (StringUtils.isBlank(type)) {
            return;
        }

        Label titleLab = this.getView().getControl(TITLE_LAB);

        if (TYPE_BEF.equals(type)) {
            titleLab.setText(ResManager.loadKDString("变更前", "LeaseContractChangeLayoutEditPlugin_0",
                    "fi-fa-formplugin", new Object[]{}));
        } else if (TYPE_AFT.equals(type)) {
            titleLab.setText(ResManager.loadKDString("变更后", "LeaseContractChangeLayoutEditPlugin_1",
                    "fi-fa-formplugin", new Object[]{}));
        }
    }

    /**
     * 对字段的锁定
     */
    private void setLockFields() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TYPE);

        // Any type other than bef, including none, takes the after-side path below.
        if (TYPE_BEF.equals(type)) {
            // 变更前
            // 所有控件锁定，合同基本信息禁止操作
            this.getView().setEnable(false, "conentpanel");
            return;
        }

        // 变更后，全部字段锁定
        String[] lockFields =
                this.getModel().getDataEntityType().getProperties().stream().map(IMetadata::getName).toArray(String[]::new);
        // Every property name of the bill's entity type is disabled, not just the changeable ones,
        // so nothing is editable until setUnLockFields runs.
        this.getView().setEnable(Boolean.FALSE, lockFields);
        lockRelativeControl();
    }

    /**
     * 锁定关联的组件
     */
    private void lockRelativeControl() {
        // 收集所有联动组件
        List<String> allRelativeControl = null;
        // Gathers the linked controls of every RELATIVE_CONTROL entry, so all of them are disabled
        // in one setEnable call.
        for (List<String> controls : RELATIVE_CONTROL.values()) {
            if (allRelativeControl == null) {
                allRelativeControl = controls;
            } else {
                allRelativeControl.addAll(controls);
            }
        }
        if (allRelativeControl != null) {
            this.getView().setEnable(Boolean.FALSE, allRelativeControl.toArray(new String[0]));
        }
    }

    /**
     * 根据变更单中记录的可变更字段和变更单的状态，进行控件解锁
     */
    private void setUnLockFields() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TYPE);
        if (TYPE_BEF.equals(type)) {
            return;
        }

        // 仅变更单状态为A时，才可以对数据进行维护
        String changeBillStatus = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CHANGE_BILL_STATUS);

        // Only status A unlocks anything. Any other status, or a missing one, leaves the after
        // side fully read-only.
        if (!BillStatus.A.name().equals(changeBillStatus)) {
            return;
        }

        // 解锁可变更项
        String changeFieldsJson = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CHANGE_FIELDS);
        // The changeFields parameter is a JSON array of field keys. Each key is enabled directly,
        // and a key found in RELATIVE_CONTROL, such as payruleentryentity, also has its linked
        // controls enabled.
        List<String> changeFields = SerializationUtils.fromJsonStringToList(changeFieldsJson, String.class);
        this.getView().setEnable(Boolean.TRUE, changeFields.toArray(new String[0]));
        // 对关联组件进行解锁
        changeFields.forEach(this::unLockRelativeControl);
    }

    /**
     * 对关联组件进行解锁
     *
     * @param key 组件key
     */
    private void unLockRelativeControl(String key) {
        // 是否为关联控件
        List<String> controls = RELATIVE_CONTROL.get(key);
        // Keys without linked controls need nothing beyond the direct enable already done.
        if (controls == null) {
            return;
        }

        // 对关联控件进行解锁
        this.getView().setEnable(Boolean.TRUE, controls.toArray(new String[0]));
    }
}
