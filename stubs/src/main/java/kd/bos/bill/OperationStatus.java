// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
