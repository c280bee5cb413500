// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** One error of an operation: its message, the record it concerns, its code and level (Error unless set). */
public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private String errorCode;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }
}
