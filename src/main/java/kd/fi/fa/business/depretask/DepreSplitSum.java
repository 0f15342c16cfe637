/*
 * Rebuilds the department summaries of depreciation from the detail rows, either for one period or
 * for that period and all later ones. Both public methods go through split, which passes only "="
 * or ">=" as the comparison for the period filter and the SQL. split refuses when vouchers exist,
 * deletes the matching summaries, then saves one new summary for each period and department found
 * in the details.
 */
package kd.fi.fa.business.depretask;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;

/**
 * 折旧分摊汇总（fa_depre_splitsum）：组织、折旧用途在一个期间计提的折旧按使用部门汇总，每个部门一条。
 */
public class DepreSplitSum {

    /** 按期间的折旧明细重新生成该期间的分摊汇总；已生成凭证的期间不能重新分摊。 */
    public void repairDepreSplit(Long orgId, Long depreUseId, Long periodId) {
        // DailyDepreImpl calls this right after writing a period's details.
        split(orgId, depreUseId, periodId, "=");
    }

    /** 同 repairDepreSplit，但一并重新生成该期间及以后各期间的分摊汇总。 */
    public void repairDepreSplit4Multi(Long orgId, Long depreUseId, Long periodId) {
        // Rebuilds the summaries of the given period and of every later period.
        split(orgId, depreUseId, periodId, ">=");
    }

    private void split(Long orgId, Long depreUseId, Long periodId, String periodCp) {
        // The voucher check comes before the delete, so a refusal leaves the existing summaries in
        // place. Its last argument is true only when later periods are rebuilt too.
        if (FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, ">=".equals(periodCp))) {
            throw new KDBizException(ResManager.loadKDString("折旧分摊已生成凭证，不能重新分摊。", "DepreSplitSum_0",
                "fi-fa-business"));
        }
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
            new QFilter("period", periodCp, periodId)};
        // Removes every summary that the rebuild below will replace, including those of
        // departments that no longer have any details.
        DeleteServiceHelper.delete("fa_depre_splitsum", filters);
        // The comparison is joined into the SQL text, and only "=" or ">=" ever reach it. Example:
        // details of 100 and 50 for department A and 30 for department B give two summaries, 150
        // and 30.
        try (DataSet sums = DB.queryDataSet(getClass().getName(), FaConstants.faDBRoute,
            "SELECT fperiodid, fusedeptid, SUM(famount) amount FROM t_fa_depre_detail WHERE forgid = ? and fdepreuseid = ?"
                + " and fperiodid " + periodCp + " ? GROUP BY fperiodid, fusedeptid",
            new Object[] {orgId, depreUseId, periodId})) {
            for (Row sum : sums) {
                DynamicObject splitSum = BusinessDataServiceHelper.newDynamicObject("fa_depre_splitsum");
                splitSum.set("org", orgId);
                splitSum.set("depreuse", depreUseId);
                splitSum.set("period", sum.getLong("fperiodid"));
                splitSum.set("usedept", sum.getLong("fusedeptid"));
                splitSum.set("amount", sum.getBigDecimal("amount"));
                // New summaries start with no voucher.
                splitSum.set("isvoucher", false);
                // Saves each summary on its own.
                SaveServiceHelper.save(new DynamicObject[] {splitSum});
            }
        }
    }
}
