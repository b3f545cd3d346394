// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.filter;

/** A column of the common filters of a list. */
public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
