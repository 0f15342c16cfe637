// Stand-in of the host platform: a shown list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    void refresh();
}
