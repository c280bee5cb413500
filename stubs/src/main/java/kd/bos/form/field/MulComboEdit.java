// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.field;

/** The editor of a multi-select combo field; its value joins the picked item values with commas. */
public class MulComboEdit extends ComboEdit {
}
