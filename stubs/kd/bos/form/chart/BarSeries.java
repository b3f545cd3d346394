// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.chart;

/** A series drawn as bars: its value labels, bar colour and width. */
public class BarSeries extends Series {
    private Label label = new Label();
    private String itemColor;
    private String barWidth;

    public BarSeries(String name) {
        super(name);
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }
}
