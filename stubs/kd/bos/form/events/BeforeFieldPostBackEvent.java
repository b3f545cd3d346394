// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.events;

import java.util.EventObject;

/** A value typed into a field, before the host posts it back to the model; cancelling keeps it out. */
public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final transient Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
