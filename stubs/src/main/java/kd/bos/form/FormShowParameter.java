// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** What a form is opened with: its form id, custom parameters, status, style and close callback. */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private transient CloseCallBack closeCallBack;
    private final Map<String, Object> customParams = new HashMap<>();
    private boolean hasRight;
    private boolean showTitle = true;

    /** True when the form opens without its own permission check. */
    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /**
     * The form id of the form that opened this one, as the host names it: a list is "bos_list" (an F7
     * list "bos_listf7"), any other form its own form id; null without a parent.
     */
    public String getParentFormId() {
        FormView parent = parentPageId == null ? null : Host.page(parentPageId);
        if (parent instanceof IListView) {
            FormShowParameter list = parent.getFormShowParameter();
            return list instanceof ListShowParameter && ((ListShowParameter) list).isLookUp() ? "bos_listf7" : "bos_list";
        }
        return parent == null ? null : parent.getFormShowParameter().getFormId();
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The application the form is opened in: that of its configuration. */
    public String getAppId() {
        return getFormConfig().getAppId();
    }

    /** The form's configuration, from its metadata. */
    public FormConfig getFormConfig() {
        return new FormConfig(formId);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }
}
