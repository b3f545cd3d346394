// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.chart;

/** A series of a chart: its name, colour and values (one per category). */
public class Series {
    private final String name;
    private String color;
    private Number[] data = new Number[0];

    public Series(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }
}
