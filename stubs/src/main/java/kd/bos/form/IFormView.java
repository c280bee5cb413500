// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** An open form as its plug-ins see it. */
public interface IFormView {

    IDataModel getModel();

    /** Sends the current value or rows of a field, entry or control to the client again. */
    void updateView(String key);
}
