// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.exception;

/** A business error whose message is shown to the user. */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
