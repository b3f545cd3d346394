// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.chart;

/** An axis of names (category) or of numbers (value). */
public enum AxisType {
    category, value
}
