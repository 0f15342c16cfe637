/*
 * Overrides the base import plugin's validate. It reads the contract values already in the model
 * and returns localized errors, or an empty list when the contract passes.
 */
package kd.fi.fa.formplugin.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 租赁合同引入插件：通用字段由基类推算，这里校验推算后的合同。
 */
public class LeaseContractImportPlugin extends AbstractLeaseContractImportPlugin {

    /** 租赁期间须完整，非豁免合同须有折现率。 */
    @Override
    protected List<String> validate() {
        List<String> errors = new ArrayList<>();
        Date start = (Date) getModel().getValue("leasestartdate");
        Date end = (Date) getModel().getValue("leaseenddate");
        // The order of the dates is compared only when both exist, and an end date on the start
        // day passes.
        if (start == null || end == null) {
            errors.add(ResManager.loadKDString("租赁开始日和租赁结束日不能为空。", "LeaseContractImportPlugin_0", "fi-fa-formplugin"));
        } else if (end.before(start)) {
            errors.add(ResManager.loadKDString("租赁结束日不能早于租赁开始日。", "LeaseContractImportPlugin_1", "fi-fa-formplugin"));
        }
        Object rate = getModel().getValue("discountrate");
        // The rate is parsed from its text form, so any numeric value type works. A missing, zero
        // or negative rate fails unless isexempt is exactly true, so a null isexempt counts as not
        // exempt.
        if (!Boolean.TRUE.equals(getModel().getValue("isexempt"))
            && (rate == null || new java.math.BigDecimal(rate.toString()).signum() <= 0)) {
            errors.add(ResManager.loadKDString("非豁免合同的折现率必须大于0。", "LeaseContractImportPlugin_2", "fi-fa-formplugin"));
        }
        return errors;
    }
}
