// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/** beforeShowBill's argument: the parameter of the bill a list is about to open, which plugins may change. */
public class BeforeShowBillFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient BillShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
