// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Opens a base data form on one record (pkId) or on a new one. */
public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
