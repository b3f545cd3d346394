// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/** An axis of a chart: its title, type and, for a category axis, its names in order. */
public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public AxisType getType() {
        return type;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }
}
