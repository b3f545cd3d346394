// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.control.events;

/** Receives a tab container's tab selections. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
