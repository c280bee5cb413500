// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;

/** The HR layer's permission context of a page: its app and, for a selection list (F7), the form that opened it. */
public class HRPermUtil {

    /** The app of the page: the form's app (its metadata's app=). */
    public static String getAppIdFromShowParam(FormShowParameter parameter) {
        return parameter.getFormConfig().getAppId();
    }

    /** For a selection list: the entity of the form that opened it, or null when it has none. */
    public static String getF7ParentEntityId(IFormView view) {
        IFormView parent = view.getParentView();
        return parent == null ? null : parent.getEntityId();
    }

    /** For a selection list: the permission item it was opened with. */
    public static String getF7ParentPermItemId(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getPermissionItemId() : null;
    }
}
