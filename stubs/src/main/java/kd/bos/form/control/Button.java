// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

/** A button of a form; a click is told to its click listeners. */
public class Button extends Control {
}
