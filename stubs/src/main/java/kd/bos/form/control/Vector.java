// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

/** A vector icon of a form; a click on it goes to its click listeners. */
public class Vector extends Control {
}
