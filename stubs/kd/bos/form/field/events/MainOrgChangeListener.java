// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field.events;

public interface MainOrgChangeListener {
    void afterChangeMainOrg(AfterChangeMainOrgEventArgs e);
}
