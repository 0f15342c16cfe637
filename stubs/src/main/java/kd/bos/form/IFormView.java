// Stand-in of the host platform: a shown form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IFormView getParentView();

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void close();

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey);

    void setReturnData(Object returnData);

    void returnDataToParent(Object returnData);

    IFormView getViewNoPlugin(String pageId);

    void setEnable(Boolean enable, int row, String... keys);

    Object getReturnData();

    /** A service of the view, such as the proxy to its client. */
    <T> T getService(Class<T> type);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** A message with its detail text; the stand-in shows them as one text, the detail on a new line. */
    default void showMessage(String message, String detail, MessageTypes type) {
        showMessage(message + "\n" + detail);
    }
}
