/*
 * Runs inside the save or submit transaction. It finds the changed-contract view from the session
 * and checks bills on submit. It then saves a backup copy of the changed contract for each bill
 * that has a contract and links that copy to the bill. All bills in the batch use the same view's
 * contract, so when that contract is not yet a backup, each bill gets its own new copy.
 */
package kd.fi.fa.business.lease;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;

/**
 * 租赁变更单的保存、提交操作：把变更后合同区域（其页面id由操作变量 aftPageId 传入）上的合同存为变更单的变更副本合同
 * （changebakcontract）。区域上是原合同时，按其当前的值另存一份副本（isbak），原合同不变；区域上已是副本时保存该副本。
 * 提交时先按变更单提交前的校验检查变更单、变更后合同与原合同，有错误时拒绝提交，不保存副本。
 */
public class LeaseChangeBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String aftPageId = getOption().getVariableValue("aftPageId", null);
        // Without the page id, or when the session has no view for it, the operation saves no
        // backup copy.
        IFormView aftView = aftPageId == null ? null : SessionManager.getCurrent().getViewNoPlugin(aftPageId);
        if (aftView == null) {
            return;
        }
        // Reads the view's current data entity, including edits that have not been saved.
        DynamicObject aftContract = aftView.getModel().getDataEntity(true);
        for (DynamicObject bill : e.getDataEntities()) {
            // Bills without a lease contract are skipped, with no validation and no backup.
            if (bill.getDynamicObject("leasecontract") == null) {
                continue;
            }
            if ("submit".equals(e.getOperationKey())) {
                // Compares the bill, the changed contract and the original contract loaded from
                // cache by the bill's contract id.
                List<String> errors = LeaseChangeBillValidator.validate4Submit(bill, aftContract,
                    BusinessDataServiceHelper.loadSingleFromCache(bill.getDynamicObject("leasecontract").getPkValue(), "fa_lease_contract"));
                if (!errors.isEmpty()) {
                    // Joins all messages into one error. The first failing bill stops the
                    // operation, and the transaction rolls back backups already saved for earlier
                    // bills.
                    throw new KDBizException(String.join("", errors));
                }
            }
            // A contract that is already a backup (isbak) is saved as it is. Otherwise
            // LeaseChangeUtil builds a copy, and the original stays unchanged.
            DynamicObject bak = aftContract.getBoolean("isbak") ? aftContract : LeaseChangeUtil.buildChangeBakContract(aftContract);
            SaveServiceHelper.save(new DynamicObject[] {bak});
            // Links the bill to the saved backup.
            bill.set("changebakcontract", bak);
        }
    }
}
