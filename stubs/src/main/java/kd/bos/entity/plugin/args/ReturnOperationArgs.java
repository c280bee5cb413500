// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

/** Told last, with the result that the operation gives back. */
public class ReturnOperationArgs {
    private final OperationResult operationResult;

    public ReturnOperationArgs(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
