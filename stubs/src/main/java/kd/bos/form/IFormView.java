// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** An open form as its plug-ins see it. */
public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    /** The entity that the form edits (or a list shows). */
    String getEntityId();

    <T extends Control> T getControl(String key);

    /** Sends the whole form to the client again. */
    void updateView();

    /** Sends the current value or rows of a field, entry or control to the client again. */
    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    /** Shows what an operation gave: its errors, or its success. */
    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    /** A confirm whose custom value comes back with the answer (MessageBoxClosedEvent.getCustomVaule). */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    /** Opens another form, this one being its parent. */
    void showForm(FormShowParameter parameter);

    /** What the form gives its parent when it closes. */
    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    IFormView getParentView();

    /** The open form with this page id, or null. */
    IFormView getViewNoPlugin(String pageId);

    IFormView getView(String pageId);

    IFormView getMainView();

    /** Keeps the show parameter's current custom parameters for the page's later requests. */
    void cacheFormShowParameter();

    /** Sends what another view was asked to show to the client. */
    void sendFormAction(IFormView view);

    void refresh();

    <T> T getService(Class<T> type);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
