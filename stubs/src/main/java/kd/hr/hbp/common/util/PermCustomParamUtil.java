// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util;

import kd.bos.form.IFormView;

/** Permission parameters a form passes on to the forms and lists it opens. */
public class PermCustomParamUtil {
    /** The custom parameter that marks a form opened with every permission ("true"). */
    public static final String HAS_ALL_PERM = "hr_hasallperm";

    private PermCustomParamUtil() {
    }

    /** Marks the view's form as opened with every permission (or not). */
    public static void setHasAllPermParam(IFormView view, boolean hasAllPerm) {
        view.getFormShowParameter().setCustomParam(HAS_ALL_PERM, String.valueOf(hasAllPerm));
    }
}
