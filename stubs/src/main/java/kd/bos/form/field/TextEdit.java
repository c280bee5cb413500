// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.field;

/** The editor of a text field. */
public class TextEdit extends FieldEdit {
}
