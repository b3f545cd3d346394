// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field.events;

import java.util.EventObject;

/** The main org of a bill changed: its old and new value. */
public class AfterChangeMainOrgEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Object oldValue;
    private final transient Object newValue;

    public AfterChangeMainOrgEventArgs(Object source, Object oldValue, Object newValue) {
        super(source);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
