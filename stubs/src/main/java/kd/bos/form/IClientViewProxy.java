// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

/** Sends actions to the client of an open form (such as "u", an update of a control's settings). */
public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
