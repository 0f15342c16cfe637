/*
 * Checks a lease change bill before submit against the original and the changed contract,
 * collecting the failed rules as localized messages. Only a missing effective date stops the
 * checks early.
 */
package kd.fi.fa.business.validator.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 租赁变更单提交校验。
 */
public class LeaseChangeBillValidator {

    /**
     * 变更单提交前的校验：须有可变更项目和变更生效日，生效日在原合同租赁期内，变更后合同的租赁结束日不早于生效日。
     * 返回错误信息，没有错误时为空。
     */
    public static List<String> validate4Submit(DynamicObject bill, DynamicObject changedContract, DynamicObject originalContract) {
        List<String> errors = new ArrayList<>();
        if (bill.getDynamicObjectCollection("changeitems").isEmpty()) {
            errors.add(ResManager.loadKDString("可变更项目不能为空。", "LeaseChangeBillValidator_0", "fi-fa-business"));
        }
        Date effective = bill.getDate("effectivedate");
        if (effective == null) {
            errors.add(ResManager.loadKDString("变更生效日不能为空。", "LeaseChangeBillValidator_1", "fi-fa-business"));
            // Every date check below compares against the effective date, so none can run without
            // it; an empty change items error already added is still returned.
            return errors;
        }
        Date start = originalContract.getDate("leasestartdate");
        Date end = originalContract.getDate("leaseenddate");
        // && binds tighter than ||, so each bound is checked only when the original contract has
        // it, and a contract with neither date passes. An effective date equal to the start or the
        // end counts as inside the term.
        if (start != null && effective.before(start) || end != null && effective.after(end)) {
            errors.add(ResManager.loadKDString("变更生效日需在原合同租赁期内。", "LeaseChangeBillValidator_2", "fi-fa-business"));
        }
        Date newEnd = changedContract.getDate("leaseenddate");
        // A changed end on the effective date itself passes, and a changed contract without an end
        // date is not checked.
        if (newEnd != null && newEnd.before(effective)) {
            errors.add(ResManager.loadKDString("变更后租赁结束日不能早于变更生效日。", "LeaseChangeBillValidator_3", "fi-fa-business"));
        }
        return errors;
    }
}
