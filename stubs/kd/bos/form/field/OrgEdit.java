// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

/** An org field. */
public class OrgEdit extends BasedataEdit {
}
