// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.MainOrgChangeListener;

/** The main org field of a bill: a user's change of it sets the value, then fires afterChangeMainOrg. */
public class MainOrgEdit extends BasedataEdit {
    private final List<MainOrgChangeListener> orgListeners = new ArrayList<>();

    public void addMainOrgChangeListener(MainOrgChangeListener listener) {
        orgListeners.add(listener);
    }

    /** A user's choice of another main org. */
    public void changeMainOrg(Object org) {
        Object old = getView().getModel().getValue(getKey());
        getView().getModel().setValue(getKey(), org);
        AfterChangeMainOrgEventArgs event = new AfterChangeMainOrgEventArgs(this, old, getView().getModel().getValue(getKey()));
        for (MainOrgChangeListener l : new ArrayList<>(orgListeners)) {
            l.afterChangeMainOrg(event);
        }
    }
}
