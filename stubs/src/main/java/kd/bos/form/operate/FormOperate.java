// Stand-in of the host platform: an operation a form runs, with its key and options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {

    private final String operateKey;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    /** The operation's type, which for the stand-in's operations is its key. */
    public String getType() {
        return getOperateKey();
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The entity the operation runs on: a list's bill, else the form's own entity. */
    public String getEntityId() {
        return view instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) view).getBillFormId()
            : view.getModel().getDataEntityType().getName();
    }
}
