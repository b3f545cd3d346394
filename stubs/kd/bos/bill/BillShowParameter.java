// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: a new one, or the stored record whose pk is given. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    private Object copyFromPkId;

    /** The stored bill a new bill is copied from (a list's copy), or null. */
    public Object getCopyFromPkId() {
        return copyFromPkId;
    }

    public void setCopyFromPkId(Object copyFromPkId) {
        this.copyFromPkId = copyFromPkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(billStatus.toOperationStatus());
    }
}
