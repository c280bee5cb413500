// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.domain.model.newhismodel;

/** The answer of a history-model call: the data it produced. */
public class HisResponse<T> {
    private final T data;

    public HisResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
