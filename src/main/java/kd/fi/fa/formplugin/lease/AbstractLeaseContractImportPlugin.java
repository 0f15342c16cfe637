/*
 * Base plugin that fills and checks lease contract fields after each imported row is loaded into
 * the bill model. `afterImportData` runs four stages in order: common field filling, the
 * `fillCustomFields` hook, the `fillSysSwitchDate` hook, then the abstract `validate`. Common
 * filling looks up lease initialisation data for the org and hands each derived field to
 * `LeaseContractCal` through a wrapper around the current model. Cancelling the row in an early
 * step does not stop later steps, so every fill and the validation still run.
 */
package kd.fi.fa.formplugin.lease;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.common.util.Fa;

/**
 * @Description: 租赁合同导入插件抽象类
 */
public abstract class AbstractLeaseContractImportPlugin extends AbstractBillPlugIn {
    /**
     * Shared by subclasses; used here to record rejected rows.
     */
    protected static final Log logger = LogFactory.getLog(AbstractLeaseContractImportPlugin.class);


    /**
     * Subclass hooks run after common filling, so they can read or overwrite those values before
     * `validate` sees the model.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 1 数据插件通用逻辑填充字段
        fillCommonFields(e);

        // 2 自定义插件逻辑填充字段
        fillCustomFields();

        // 处理sysSwitchDate
        fillSysSwitchDate(e);

        // 3 校验
        List<String> errorInfo = validate();
        if (!errorInfo.isEmpty()) {
            // `rowNum` falls back to 0 when the source row does not carry it.
            int rowNum = (int) e.getSourceData().getOrDefault("rowNum", 0);
            Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
            List<String> msgList = cancelMessages.get(rowNum);
            // With no earlier messages for the row, the `validate` list itself is used; otherwise
            // its errors are appended to the existing list, which keeps messages added earlier.
            if (msgList == null) {
                msgList = errorInfo;
            } else {
                msgList.addAll(errorInfo);
            }
            e.setCancelMessages(0, 0, msgList);
            e.setCancel(true);
            logger.info(String.format("lease contract import error: rowNum -> %s, msg -> %s",rowNum, msgList ));
        }
    }

    /**
     * The order matters, since each calculation step reads the model after the earlier steps have
     * written to it; the currency and org lookup comes first.
     */
    private void fillCommonFields(ImportDataEventArgs e) {
        // 币种及系统切换日
        setCurrencyAndSysSwitchDate(e);
        // 租赁期数
        setLeaseMonths();
        // 免租期数
        setFreeLeaseMonths();
        // 初始确认日
        setInitConfirmDate();
        // 租赁期起始日
        setLeaseTermStartDate();
        // 是否豁免
        setIsExempt(e);
        // 过渡方案
        setTransitionPlan();
        // 折旧月数
        setDepreMonths();
        // 折现率
        Object discountRateObj = e.getSourceData().get("discountrate");
        // A discount rate given in the import row is kept; only a missing or blank one is
        // calculated.
        if (discountRateObj == null || StringUtils.isBlank(discountRateObj.toString())) {
            // 计算设置折现率
            setDiscountRate();
        }
        // 日折现率
        setDailyDiscountRate();
    }


    /**
     * Empty by default; override to set fields specific to a contract type.
     */
    protected void fillCustomFields() {
    }

    /**
     * Empty by default; override to adjust the system switch date.
     */
    protected void fillSysSwitchDate(ImportDataEventArgs e) {
    }

    /**
     * Return an empty list when the row is valid; any entries cancel the row and become its
     * messages.
     */
    protected abstract List<String> validate();


    /**
     * Reads base currency, system switch day and status from `fa_lease_init` for the org. A
     * missing org or missing init record cancels the row without setting currency.
     */
    private void setCurrencyAndSysSwitchDate(ImportDataEventArgs e) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");

        if (org != null) {
            QFilter[] filters = {new QFilter("org", "=", org.getPkValue())};
            DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init",
                    Fa.comma(new String[]{"basecurrency",
                            "systemswitchday",
                            "status"}), filters);

            if (leaseInit == null) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("租赁初始化未设置，不允许新增合同。", "LeaseContractEditPlugin_0", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                long baseCurrencyId = leaseInit.getLong("basecurrency");
                getModel().setValue("currency", baseCurrencyId);

                String status = leaseInit.getString("status");
                String entityName = getModel().getDataEntityType().getName();
                // The switch date and status checks apply only to the initial lease contract
                // entity. In that case the switch date is written to the model even when it is
                // null and the row has been cancelled.
                if ("fa_lease_contract_init".equals(entityName)) {
                    Date sysSwitchDate = leaseInit.getDate("systemswitchday");
                    if (sysSwitchDate == null) {
                        e.addCancelMessage(0, 0, ResManager.loadKDString("系统切换日未维护，请先维护租赁初始化中数据。", "LeaseContractInitEditPlugin_3", "fi-fa-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    getModel().setValue("sysswitchdate", sysSwitchDate);

                    // Status C rejects new initial contracts.
                    if ("C".equals(status)) {
                        e.addCancelMessage(0, 0, ResManager.loadKDString("租赁初始化已启用，不能新增初始化租赁合同。", "LeaseContractInitEditPlugin_4", "fi-fa-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
            }
        } else {
            e.addCancelMessage(0, 0, ResManager.loadKDString("核算组织为空。", "LeaseContractEditPlugin_3", "fi-fa-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    private void setLeaseMonths() {
        LeaseContractCal.setLeaseMonths(buildObjWrapper());
    }

    private void setFreeLeaseMonths() {
        LeaseContractCal.setFreeLeaseMonths(buildObjWrapper());
    }

    private void setInitConfirmDate() {
        LeaseContractCal.setInitConfirmDate(buildObjWrapper());
    }

    private void setLeaseTermStartDate() {
        LeaseContractCal.setLeaseTermStartDate(buildObjWrapper());
    }

    /**
     * Protected so subclasses can change how the exemption flag is set; `e` is unused here.
     */
    protected void setIsExempt(ImportDataEventArgs e) {
        LeaseContractCal.setIsExempt(buildObjWrapper());

    }

    private void setTransitionPlan() {
        LeaseContractCal.setTransitionPlan(buildObjWrapper());
    }

    private void setDepreMonths() {
        LeaseContractCal.setDepreMonths(buildObjWrapper());
    }

    private void setDiscountRate() {
        LeaseContractCal.setDiscountRate(buildObjWrapper());
    }

    private void setDailyDiscountRate() {
        LeaseContractCal.setDailyDiscountRate(buildObjWrapper());
    }

    /**
     * Each call builds a new wrapper over the form's current model, so no wrapper state is kept
     * between steps.
     */
    private IObjWrapper buildObjWrapper() {
        return new DataModelWrapper(getModel());
    }

}
