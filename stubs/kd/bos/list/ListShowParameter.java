// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens the list of a bill form: the stand-in reads the list's metadata from forms/BILLFORMID_list. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
