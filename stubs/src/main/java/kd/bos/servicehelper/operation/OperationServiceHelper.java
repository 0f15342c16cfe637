// Stand-in of the host platform: runs an operation on stored records: the operation plug-in its
// entity's metadata names, if any, then save, submit, audit, unaudit and delete do their own work.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
        OperateOption option) {
        DynamicObject[] records =
            Store.load(entityNumber, new QFilter[] {new QFilter("id", "in", ids)}).toArray(new DynamicObject[0]);
        return executeOperate(operationKey, entityNumber, records, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] records,
        OperateOption option) {
        OperationResult result = new OperationResult();
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
            : "unaudit".equals(operationKey) || "unsubmit".equals(operationKey) ? "A" : null;
        try {
            // A delete here runs no operation plug-in or validator before it removes the records;
            // on the platform a delete passes through the entity's operation plug-ins and
            // validators as other operations do.
            if ("delete".equals(operationKey)) {
                for (DynamicObject record : records) {
                    Store.delete(entityNumber, record.getPkValue());
                }
            } else if (EntityMetadataCache.getDataEntityType(entityNumber).getOperations().containsKey(operationKey)) {
                String type = EntityMetadataCache.getDataEntityType(entityNumber).getOperations().get(operationKey);
                AbstractOperationServicePlugIn plugin =
                    (AbstractOperationServicePlugIn) Class.forName(type).getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                // Only beginOperationTransaction of the plug-in runs, and no validators; the
                // platform also calls the plug-in's other operation events, such as
                // onAddValidators, beforeExecuteOperationTransaction and
                // afterExecuteOperationTransaction, around it.
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, records));
            } else if (status == null && !"save".equals(operationKey)) {
                throw new IllegalStateException("no operation " + operationKey + " on " + entityNumber);
            }
            for (DynamicObject record : records) {
                if (status != null) {
                    record.set("billstatus", status);
                }
                if (!"delete".equals(operationKey)) {
                    Store.save(record);
                }
                result.getSuccessPkIds().add(record.getPkValue());
            }
        } catch (KDBizException e) {
            result.getAllErrorInfo().add(new OperateErrorInfo(null, e.getMessage()));
            result.setMessage(e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
