// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.operate.webapi;

import kd.bos.entity.api.ApiResult;

/** A web API that runs an operation (its operation number) of a form's entity. */
public abstract class AbstractOperateWebApi {
    private String operationNumber;
    private String formId;

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    /** The form whose entity and operations the API works with. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public abstract ApiResult execute();
}
