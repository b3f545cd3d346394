// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.chart;

/** Where a series label sits. */
public enum Position {
    right
}
