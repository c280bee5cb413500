// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

/** Who hears the answer to a confirm. */
public enum MessageCallBackType {
    Plugin
}
