// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

/** A field holding several base-data records. */
public class MulBasedataEdit extends BasedataEdit {
}
