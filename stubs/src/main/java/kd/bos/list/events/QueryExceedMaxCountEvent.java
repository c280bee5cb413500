// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list.events;

import java.util.EventObject;

/** A list's rows exceed what it counts; a listener may give the count itself and cancel the counting. */
public class QueryExceedMaxCountEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int dataCount;
    private boolean cancel;

    public QueryExceedMaxCountEvent(Object source, int dataCount) {
        super(source);
        this.dataCount = dataCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
