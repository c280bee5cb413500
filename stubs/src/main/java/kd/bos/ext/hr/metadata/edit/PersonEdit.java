// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

/** The editor of a field that picks an employee (its selection list shows persons). */
public class PersonEdit extends BasedataEdit {
}
