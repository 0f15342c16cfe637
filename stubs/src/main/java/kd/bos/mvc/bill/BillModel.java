// Stand-in of the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.FormDataModel;

public class BillModel extends FormDataModel {

    public BillModel(DynamicObjectType type) {
        super(type);
    }
}
