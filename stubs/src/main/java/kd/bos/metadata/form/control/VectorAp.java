// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** A vector icon, which can be clicked. */
public class VectorAp extends ControlAp {
}
