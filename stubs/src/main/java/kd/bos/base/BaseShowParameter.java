// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base data form on one record (pkId) or on a new one; it is a bill show parameter. */
public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
