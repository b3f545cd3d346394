// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
