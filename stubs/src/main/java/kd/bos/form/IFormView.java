/* Stand-in for the host platform's API (kd.bos): an open form as its plug-ins see it. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    void addCustomControls(String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    boolean invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void download(String url);

    void openUrl(String url);
}
