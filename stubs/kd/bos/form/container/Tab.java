// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: the page shown; a user's selection of a page fires tabSelected to the listeners. */
public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows a page, as a plugin does; no event is fired. */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** A user's selection of a page. */
    public void select(String tabKey) {
        this.currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
