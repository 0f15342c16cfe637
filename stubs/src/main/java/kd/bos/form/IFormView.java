// Stand-in of the host platform: a shown form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    IFormView getParentView();

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);
}
