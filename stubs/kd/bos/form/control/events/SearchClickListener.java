// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent event);
}
