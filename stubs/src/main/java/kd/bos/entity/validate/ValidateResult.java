// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.validate;

/** A validator's own verdict; one set unsuccessful stops the operation as an error does. */
public class ValidateResult {
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
