// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** A label: it shows its name. */
public class LabelAp extends ControlAp {
}
