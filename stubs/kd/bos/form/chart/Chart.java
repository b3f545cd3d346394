// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A chart control: its two axes and its series, as last drawn. */
public class Chart extends Control {
    private Axis xAxis;
    private Axis yAxis;
    private final List<Series> series = new ArrayList<>();

    /** Removes the axes and series drawn before. */
    public void clearData() {
        xAxis = null;
        yAxis = null;
        series.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries bar = new BarSeries(name);
        series.add(bar);
        return bar;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public Axis getYAxis() {
        return yAxis;
    }

    public List<Series> getSeries() {
        return series;
    }
}
