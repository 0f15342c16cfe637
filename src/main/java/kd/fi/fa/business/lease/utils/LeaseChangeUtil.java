/*
 * Builds a change copy of a lease contract. It copies every header field and every entry row of
 * the contract into a new fa_lease_contract object, leaving out all ids, then marks the copy with
 * isbak and points srccontract at the original. The method does not save the copy.
 */
package kd.fi.fa.business.lease.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 租赁合同变更。
 */
public class LeaseChangeUtil {

    /** 合同的变更副本（未保存）：复制合同的字段和分录行，标为备份（isbak），指向原合同（srccontract）。 */
    public static DynamicObject buildChangeBakContract(DynamicObject contract) {
        DynamicObject bak = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        contract.getDataEntityType().getProperties().forEach(p -> {
            Object value = contract.get(p.getName());
            // The id is skipped so the copy never takes the original's primary key and stays a
            // separate record.
            if ("id".equals(p.getName())) {
                return;
            }
            // Entry collections are rebuilt row by row with addNew, and each row's own id is
            // skipped, so the rows are new rows.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = bak.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = rows.addNew();
                    row.getDataEntityType().getProperties().forEach(f -> {
                        if (!"id".equals(f.getName())) {
                            copy.set(f.getName(), row.get(f.getName()));
                        }
                    });
                }
            } else {
                // Other values are set as they are, so a referenced object is shared with the
                // original, not duplicated.
                bak.set(p.getName(), value);
            }
        });
        bak.set("isbak", true);
        bak.set("srccontract", contract);
        return bak;
    }
}
