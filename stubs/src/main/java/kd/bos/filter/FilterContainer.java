// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.filter;

import kd.bos.form.control.Control;

/** The filter container of a list (its common filter columns). */
public class FilterContainer extends Control {
}
