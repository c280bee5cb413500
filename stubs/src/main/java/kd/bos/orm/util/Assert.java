// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.orm.util;

/** Checks of the ORM layer's callers. */
public final class Assert {
    private Assert() {
    }

    /** Throws IllegalArgumentException with the message when the condition is false. */
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
