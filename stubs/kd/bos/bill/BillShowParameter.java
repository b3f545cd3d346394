// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: a new one, or the stored record whose pk is given. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
