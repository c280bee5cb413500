// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.bill;

import kd.bos.form.IFormView;

/** An open bill form. */
public interface IBillView extends IFormView {
    /** Puts the bill into a status (VIEW makes it read-only). */
    void setBillStatus(BillOperationStatus status);
}
