// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.chart;

/** The value labels of a series: shown or not, and where. */
public class Label {
    private Boolean show = Boolean.FALSE;
    private Position position;

    public void setShow(Boolean show) {
        this.show = show;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
