// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.plugin.args;

/** What an operation plug-in is told when the host creates it for a run: the operation key. */
public class InitOperationArgs {
    private final String operationKey;

    public InitOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
