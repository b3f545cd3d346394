// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

/** billClosedCallBack's argument: a bill opened from the list closed, with the callback it was opened with. */
public class BillClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient CloseCallBack closeCallBack;
    private final transient Object returnData;

    public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object returnData) {
        super(source);
        this.closeCallBack = closeCallBack;
        this.returnData = returnData;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }
}
