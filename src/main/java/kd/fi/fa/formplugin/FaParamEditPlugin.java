/*
 * Decides which fields on a parameter form can be edited, based on lease contracts that belong to
 * the organization chosen in the parent page's "orgfield". Before data binding, three checks each
 * read that org and query fa_lease_contract with their own filter. A contract in any status other
 * than BillStatus.A locks the VAT discount deduction flag. A contract with a transition plan locks
 * the first execution day, and any contract at all locks the daily discount rate formula. When the
 * system switch day is changed, it is reset to the switch date of the org's source type "B"
 * contract if one is found. With no org selected, each check returns without changing editability.
 */
package kd.fi.fa.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.TransitionPlan;

public class FaParamEditPlugin extends AbstractFormPlugin {

    /**
     * Field key on the parent view's model, not on this form; every check reads the organization
     * from there.
     */
    private static final String PARENT_VIEW_ORG = "orgfield";

    /**
     * Sets each field's editability before the data is shown; the checks query independently, so a
     * lock on one field never affects the others.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setIsDeductVatDiscountEnable();
        setFirstExecDayEnable();
        // 设置每日折现率公式是否可编辑
        setDailyDiscountRateEnable();
    }

    /**
     * 设置是否抵扣税费折扣是否可编辑
     */
    private void setIsDeductVatDiscountEnable() {
        IFormView parentView = getView().getParentView();
        DynamicObject org = (DynamicObject) parentView.getModel().getValue(PARENT_VIEW_ORG);
        if (org == null) {
            // 父页面未选组织时不查询
            return;
        }
        // Contracts in status BillStatus.A are excluded; for example, an org whose only contract
        // is in status A keeps the flag editable.
        QFilter[] filters = new QFilter[] {new QFilter("org", QCP.equals, org.getPkValue()),
            new QFilter("status", "!=", BillStatus.A)};
        boolean exists = QueryServiceHelper.exists("fa_lease_contract", filters);
        // 存在非暂存状态的租赁合同
        getView().setEnable(!exists, new String[] {"is_deduct_vat_discount"});
    }

    /**
     * 设置首次执行日是否可编辑
     */
    private void setFirstExecDayEnable() {
        IFormView parentView = getView().getParentView();
        DynamicObject org = (DynamicObject) parentView.getModel().getValue(PARENT_VIEW_ORG);
        if (org == null) {
            return;
        }
        // Collects the name of every TransitionPlan constant, so the "in" filter only matches
        // contracts whose transitionplan holds one of these names.
        Set<String> transitionPlanSet =
            Stream.of(TransitionPlan.values()).map(transitionPlan -> transitionPlan.name()).collect(Collectors.toSet());
        QFilter[] filters =
            new QFilter[] {new QFilter("org", QCP.equals, org.getPkValue()), new QFilter("transitionplan", QCP.in, transitionPlanSet)};
        boolean exists = QueryServiceHelper.exists("fa_lease_contract", filters);
        // 存在设置了过渡方案的租赁合同
        getView().setEnable(!exists, new String[] {"firstexecday"});
    }

    /**
     * 设置每日折现率公式是否可编辑
     */
    private void setDailyDiscountRateEnable() {
        IFormView parentView = getView().getParentView();
        DynamicObject org = (DynamicObject) parentView.getModel().getValue(PARENT_VIEW_ORG);
        if (org == null) {
            return;
        }
        // There is no status filter here, so a contract of the org in any status locks the
        // formula.
        QFilter filter = new QFilter("org", QCP.equals, org.getPkValue());
        boolean exists = QueryServiceHelper.exists("fa_lease_contract", filter.toArray());
        // 若已经存在租赁合同，则不允许修改每日折现率公式
        getView().setEnable(!exists, new String[] {"dailydiscountrateformula"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only a change to the system switch day is handled; other property changes pass through
        // untouched.
        if ("systemswitchday".equals(name)) {
            IFormView parentView = getView().getParentView();
            DynamicObject org = (DynamicObject) parentView.getModel().getValue(PARENT_VIEW_ORG);
            // A non-null date means a source type "B" contract exists for the org, and its date is
            // the only value allowed.
            Date sysSwitchDay = getSysSwitchDay4InitLease(org);
            if (sysSwitchDay == null) {
                return;
            }
            Date sysSwitchDayNew = (Date) e.getChangeSet()[0].getNewValue();
            // Date.compareTo works to the millisecond, so a value with the same day but a
            // different time part also counts as a change and is reverted, as is a cleared day.
            if (sysSwitchDayNew == null || sysSwitchDay.compareTo(sysSwitchDayNew) != 0) {
                // 还原系统切换日
                getModel().setValue("systemswitchday", sysSwitchDay);
                getView().setEnable(false, new String[] {"systemswitchday"});
                getView().showTipNotification(ResManager.loadKDString("当前组织已存在初始化租赁合同，系统切换日不能修改",
                    "FaParamEditPlugin_2", "fi-fa-formplugin", new Object[] {}));
            }
        }
    }

    /**
     * 获取初始化租赁合同系统切换日
     * 
     * @param org 组织
     * @return 系统切换日，不存在初始化租赁合同时为 null
     */
    private Date getSysSwitchDay4InitLease(DynamicObject org) {
        // A null org yields null, which propertyChanged treats as having no such contract and so
        // keeps the edit.
        if (org == null) {
            return null;
        }
        // Source type "B" selects the contracts treated as initialization contracts; queryOne
        // reads only the sysswitchdate column of one matching row.
        QFilter[] leaseFilters = new QFilter[] {new QFilter("org", "=", org.getPkValue()), //
            new QFilter("sourcetype", "=", "B")};
        DynamicObject leaseContractInit =
            QueryServiceHelper.queryOne("fa_lease_contract", "sysswitchdate", leaseFilters);
        if (leaseContractInit != null) {
            return leaseContractInit.getDate("sysswitchdate");
        }
        return null;
    }

}
