// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.chart;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of the chart cards: drawChart draws into the chart control the subclass names one category axis of
 * its names (getXValue) and one bar series per values array (getSeriesValue); with isSwitchXY the names go on
 * the Y axis and the bars lie across.
 */
public abstract class AbstractLineChartEdit extends AbstractFormPlugin {
    private static final String[] COLORS = {"#40A9FF", "#73D13D", "#FFC53D", "#FF7A45", "#9254DE", "#36CFC9"};

    protected abstract String getXTitleName();

    protected abstract String getYTitleName();

    protected abstract String getChartCtlName();

    protected abstract String[] getXValue();

    protected abstract List<Object> getSeriesValue();

    protected boolean isSwitchXY() {
        return false;
    }

    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        series.setColor(color);
    }

    protected void drawChart() {
        Chart chart = getControl(getChartCtlName());
        chart.clearData();
        boolean switchXY = isSwitchXY();
        Axis categoryAxis = switchXY ? chart.createYAxis(getYTitleName(), AxisType.category)
                : chart.createXAxis(getXTitleName(), AxisType.category);
        categoryAxis.setCategorys(Arrays.asList(getXValue()));
        if (switchXY) {
            chart.createXAxis(getXTitleName(), AxisType.value);
        } else {
            chart.createYAxis(getYTitleName(), AxisType.value);
        }
        List<Object> values = getSeriesValue();
        for (int i = 0; i < values.size(); i++) {
            Series series = chart.createBarSeries(switchXY ? getXTitleName() : getYTitleName());
            initSeriesStyle(i, chart, series, COLORS[i % COLORS.length]);
            series.setData((Number[]) values.get(i));
        }
    }
}
