// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.validate;

/** How grave an operation's error is. */
public enum ErrorLevel {
    Error
}
