// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** What an operation gives back: success, its errors, and the ids of the records it did. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }
}
