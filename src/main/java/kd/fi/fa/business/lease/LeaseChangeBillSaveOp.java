package kd.fi.fa.business.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.BeginOperationTransactionArgs;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;

/**
 * 租赁变更单的保存、提交操作：把变更后合同区域（其页面id由操作变量 aftPageId 传入）上的合同存为变更单的变更副本合同
 * （changebakcontract）。区域上是原合同时，按其当前的值另存一份副本（isbak），原合同不变；区域上已是副本时保存该副本。
 */
public class LeaseChangeBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String aftPageId = getOption().getVariableValue("aftPageId", null);
        IFormView aftView = aftPageId == null ? null : SessionManager.getCurrent().getViewNoPlugin(aftPageId);
        if (aftView == null) {
            return;
        }
        DynamicObject aftContract = aftView.getModel().getDataEntity(true);
        for (DynamicObject bill : e.getDataEntities()) {
            if (bill.getDynamicObject("leasecontract") == null) {
                continue;
            }
            DynamicObject bak = aftContract.getBoolean("isbak") ? aftContract : LeaseChangeUtil.buildChangeBakContract(aftContract);
            SaveServiceHelper.save(new DynamicObject[] {bak});
            bill.set("changebakcontract", bak);
        }
    }
}
