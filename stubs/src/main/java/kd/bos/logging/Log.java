// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable error);

    void error(Throwable error);

    boolean isInfoEnabled();
}
