// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.bill;

/** The status a bill opens in; each matches an OperationStatus. */
public enum BillOperationStatus {
    EDIT(OperationStatus.EDIT), VIEW(OperationStatus.VIEW);

    private final OperationStatus status;

    BillOperationStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus toOperationStatus() {
        return status;
    }
}
