// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.basedataref;

/** Whether a basedata record is referenced, and by which entity. */
public class BaseDataCheckRefrenceResult {
    private final boolean refence;
    private final String refEntityName;

    public BaseDataCheckRefrenceResult(boolean refence, String refEntityName) {
        this.refence = refence;
        this.refEntityName = refEntityName;
    }

    public boolean isRefence() {
        return refence;
    }

    public String getRefEntityName() {
        return refEntityName;
    }
}
