// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.api;

/** The answer of a web API: whether it succeeded, its error code and its data. */
public class ApiResult {
    private boolean success;
    private String errorCode;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
