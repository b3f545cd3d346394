/*
 * Feeds a bar chart of new letter-of-credit bills (the entity chosen in "direction"), grouped by
 * currency, and drives the "total" label and its click-through list. getAmountAndCount builds the
 * period, create-time and org filter, then queries and totals amounts per currency id through
 * recordMap. sortMapValue keeps the top five currencies, folds the rest into "其他", and scales the
 * amounts, and a count map is appended at the end. getXValue and getSeriesValue each rerun that
 * query and walk the result in the same reversed order, so category names and bar values line up.
 * The page-cache key "orgchange" records that the user picked an org, so afterBindData stops
 * resetting it.
 */
package kd.tmc.lc.formplugin.home;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.chart.AbstractLineChartEdit;

/**
 * 描述：交单，到单新增时统计
 * 
 */
public class AppHomeStatisticsPlugin extends AbstractLineChartEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes the "total" label clickable; click() below reacts to that key.
        this.addClickListeners("total");
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if("total".equals(key)) {
            // 当前日期
            Date now = DateUtils.getDataFormat(DateUtils.getCurrentDate(), true);
            // 期间
            String period = (String) this.getModel().getValue("period");
            Date startDate;
            Date endDate;
            // "define" takes the picker range, "month" the current calendar month, and any other
            // period code is passed to TermUtils as a look-back from today up to the current time.
            if (StringUtils.equals("define", period)) {
                startDate = (Date) this.getModel().getValue("daterange_startdate");
                endDate = (Date) this.getModel().getValue("daterange_enddate");
                if (startDate == null || endDate == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择日期范围。", "AppHomeStatisticsPlugin_1", "tmc-lc-formplugin", new Object[0]));
                   return;
                }
                // The end date is passed through DateUtils.getDataFormat with false, whereas "now"
                // above uses true, so the two are normalised differently before filtering.
                endDate = DateUtils.getDataFormat(endDate, false);
            } else if (StringUtils.equals("month", period)) {
                startDate = DateUtils.getFirstDayOfCurMonth();
                endDate = DateUtils.getLastDayOfCurMonth();
            } else {
                startDate = TermUtils.getLastDateByBaseDate4ymd(period, now);
                endDate = DateUtils.getCurrentTime();
            }
            String entityName = (String) this.getModel().getValue("direction");
            QFilter qFilter = new QFilter("createtime", ">=", startDate);
            qFilter.and("createtime", "<=", endDate);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (EmptyUtil.isNoEmpty(org)) {
                qFilter.and("org", "=", org.getPkValue());
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(entityName);
            // Per the existing note, this stops the list from applying its default filter scheme,
            // so only the QFilter added next restricts the rows.
            showParameter.setCustomParam("isquerydefault", "no"); // 参数修改，使其不再默认带入默认的过滤方案
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long orgId = RequestContext.get().getOrgId();
        // The org is reset to the login org on every bind until propertyChanged has stored
        // "orgchange", after which the user's choice is kept; setting it without a change event
        // avoids a second redraw.
        if (!this.getPageCache().getAll().containsKey("orgchange")) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "org", orgId);
        }
        super.drawChart();
    }

    protected String getXTitleName() {
        return "";
    }

    protected String getYTitleName() {
        return "";
    }

    protected String getChartCtlName() {
        return "barchartap";
    }

    protected boolean isSwitchXY() {
        // With X and Y switched, currency names go on the category axis and the bars lie
        // horizontally.
        return true;
    }

    @Override
    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        super.initSeriesStyle(index, chart, series, color);
        BarSeries barSeries = (BarSeries) series;
        Label label = barSeries.getLabel();
        label.setShow(Boolean.TRUE);
        // Value labels are shown to the right of each bar, matching the horizontal layout.
        label.setPosition(Position.right);
        barSeries.setLabel(label);
        barSeries.setItemColor("#40A9FF");
        barSeries.setBarWidth("15px");
    }

    protected String[] getXValue() {
        List<String> xValues = new ArrayList<>();
        List<Map<String, BigDecimal>> amountAndCount = this.getAmountAndCount();
        // The walk runs from the last map to the first: first the count map, which is skipped,
        // then "其他" if present, then currencies from the smallest to the largest amount.
        for(int i = amountAndCount.size() - 1; i>=0; i--) {
            Map<String, BigDecimal> map = amountAndCount.get(i);
            for(String key : map.keySet()) {
                if(StringUtils.equals(
                    ResManager.loadKDString("其他", "AppHomeStatisticsPlugin_0", "tmc-lc-formplugin", new Object[0]), key)) {
                    xValues.add(
                        ResManager.loadKDString("其他", "AppHomeStatisticsPlugin_0", "tmc-lc-formplugin", new Object[0]));
                    continue;
                } else if (StringUtils.equals("total", key) || StringUtils.equals("0", key)) {
                    continue;
                } else {
                    // Keys are currency ids stored as strings by recordMap; the name is read from
                    // the cached bd_currency record.
                    QFilter[] filter = { new QFilter("id", "=", Long.valueOf(key)) };
                    DynamicObject currency = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id,name", filter);
                    if(currency != null) {
                        xValues.add(currency.getString("name"));
                    }
                }
            }
        }
        return xValues.toArray(new String[xValues.size()]);
    }

    protected List<Object> getSeriesValue() {
        List<Object> turnover = new ArrayList<>();
        List<Number> barValues = new ArrayList<>();
        List<Map<String, BigDecimal>> amountAndCount = this.getAmountAndCount();
        // Must iterate in the same reversed order as getXValue so each value sits under its
        // currency name.
        for(int i = amountAndCount.size() - 1; i>=0; i--) {
            Map<String, BigDecimal> map = amountAndCount.get(i);
            for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                // 总数不作为柱子展示，单独显示在总数标签中
                String mapKey = entry.getKey();
                BigDecimal mapValue = entry.getValue();
                if (!StringUtils.equals("total", mapKey) && !StringUtils.equals("0", mapKey)) {
                    barValues.add(mapValue);
                    continue;
                } else if(StringUtils.equals("total", mapKey)){
                    kd.bos.form.control.Label totalLabel = this.getView().getControl("total");
                    totalLabel.setText(mapValue.toString());
                }
            }
        }
        // The whole bar array becomes the single series, so the chart has one bar series.
        turnover.add(barValues.toArray(new Number[barValues.size()]));
        return turnover;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Every property change redraws the chart, which reruns the query with the new period,
        // direction, dates or org.
        super.drawChart();
        String key = args.getProperty().getName();
        switch (key) {
        case "org":
            // The flag stays in the page cache, so later afterBindData calls keep the user-chosen
            // org.
            this.getPageCache().put("orgchange", "true");
            break;
        default:break;
        }
    }
    
    /**
     * 按币别汇总金额，并在末尾附加单据总数
     */
    private List<Map<String, BigDecimal>> getAmountAndCount() {
        // 当前日期
        Date now = DateUtils.getDataFormat(DateUtils.getCurrentDate(), true);
        // 期间
        String period = (String) this.getModel().getValue("period");
        Date startDate;
        Date endDate;
        if (StringUtils.equals("define", period)) {
            startDate = (Date) this.getModel().getValue("daterange_startdate");
            endDate = (Date) this.getModel().getValue("daterange_enddate");
            if (startDate == null || endDate == null) {
                // With "define" and an incomplete range there is nothing to query; the label is
                // zeroed and an empty list means no bars and no count map.
                kd.bos.form.control.Label totalLabel = this.getView().getControl("total");
                totalLabel.setText("0");
                return new ArrayList<>();
            }
            endDate = DateUtils.getDataFormat(endDate, false);
        } else if (StringUtils.equals("month", period)) {
            startDate = DateUtils.getFirstDayOfCurMonth();
            endDate = DateUtils.getLastDayOfCurMonth();
        } else {
            startDate = TermUtils.getLastDateByBaseDate4ymd(period, now);
            endDate = DateUtils.getCurrentTime();
        }

        String entityName = (String) this.getModel().getValue("direction");
        QFilter qFilter = new QFilter("createtime", ">=", startDate);
        qFilter.and("createtime", "<=", endDate);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(org)) {
            qFilter.and("org", "=", org.getPkValue());
        }

        // Every returned row is counted, including rows whose currency is null and which recordMap
        // ignores.
        int total = 0;
        Map<String, BigDecimal> map = new HashMap<>();
        // 处理金额和币别
        String queryProp = "currency.id as currencyid,amount as amount";
        // Arrival and presentation bills keep their currency and amount in arrival fields; the
        // aliases give every entity the same column names.
        if ("lc_arrival".equals(entityName) || "lc_present".equals(entityName)) {
            queryProp = "arrivalcurrency.id as currencyid,arrivalamount as amount";
        }
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet statisData = QueryServiceHelper.queryDataSet("apphomequery", entityName, queryProp, qFilter.toArray(), null)) {
            Iterator<Row> iterator = statisData.iterator();
            while (iterator.hasNext()) {
                total ++;
                Row row = iterator.next();
                Long currencyId = row.getLong("currencyid");
                BigDecimal amount = row.getBigDecimal("amount");
                // 记录币别余额
                recordMap(map, currencyId, amount);
            }
        }
        List<Map<String, BigDecimal>> returnList = sortMapValue(map);
        Map<String, BigDecimal> totalMap = new HashMap<>();
        // 总数
        totalMap.put("total", new BigDecimal(total));
        // The count map always goes last, so readers find it at the end of the list.
        returnList.add(totalMap);
        return returnList;
    }

    /**
     * 币别金额降序排列，将前五条显示柱子，其余显示到其他
     */
    private List<Map<String, BigDecimal>> sortMapValue(Map<String, BigDecimal> map) {
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        // Sorts currencies by summed amount, largest first. Example: amounts for seven currencies
        // become indices 0 to 6.
        Collections.sort(list, (o1, o2) -> o2.getValue().compareTo(o1.getValue()));
        BigDecimal other = BigDecimal.ZERO;
        List<Map<String, BigDecimal>> returnList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map.Entry<String, BigDecimal> e = list.get(i);
            Map<String, BigDecimal> newMap = new HashMap<>();
            // Indices 0 to 4 each get their own map. Indices 5 and up are summed into "other", and
            // that map is added only at the last index. With seven currencies, the sixth and
            // seventh make one "其他" bar; with five or fewer, no "其他" entry exists.
            if(i > 4) {// 大于4条数据转成其他数据
                other = other.add(e.getValue());
                if(i == list.size() -1) {
                    // Both the "其他" sum and each single currency are divided by
                    // Constants.TEN_THOUSAND and rounded half-up to two decimals.
                    newMap.put(ResManager.loadKDString("其他", "AppHomeStatisticsPlugin_0", "tmc-lc-formplugin", new Object[0]), other.divide(Constants.TEN_THOUSAND, 2, RoundingMode.HALF_UP));
                    returnList.add(newMap);
                }
            } else {
                newMap.put(e.getKey(), e.getValue().divide(Constants.TEN_THOUSAND, 2, RoundingMode.HALF_UP));
                returnList.add(newMap);
            }
        }
        return returnList;
    }

    /**
     * 统计每种币别的总金额
     */
    private void recordMap(Map<String, BigDecimal> map, Long currencyId, BigDecimal amount) {
        // Rows without a currency still count toward the total but add no amount.
        if(currencyId == null) {
            return;
        }
        String currencyKey = currencyId.toString();
        // The first row seen starts the map with its amount.
        if (map.isEmpty()) {
            map.put(currencyKey, amount);
        } else {
            Map<String, BigDecimal> tempMap = new HashMap<>();
            tempMap.putAll(map);
            for (Map.Entry<String, BigDecimal> entry : tempMap.entrySet()) {
                String mapKey = entry.getKey();
                BigDecimal mapValue = entry.getValue();
                // An existing currency gets the new amount added, unless the amount is zero. A new
                // currency is stored with this row's amount. Example: rows (CNY 100) then (CNY 50)
                // give CNY 150.
                if (tempMap.containsKey(currencyKey)) {
                    if (StringUtils.equals(currencyKey, mapKey) && BigDecimal.ZERO.compareTo(amount) != 0) {
                        map.put(mapKey, mapValue.add(amount));
                    }
                } else {
                    map.put(currencyKey, amount);
                }
            }
        }
    }
}
