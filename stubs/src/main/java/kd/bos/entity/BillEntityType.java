// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

/** The type of a bill entity: a main entity with a bill number field. */
public class BillEntityType extends MainEntityType {
    private final String billNo;

    public BillEntityType(String name, String billNo) {
        super(name);
        this.billNo = billNo;
    }

    /** The field that holds the bill's number. */
    public String getBillNo() {
        return billNo;
    }
}
