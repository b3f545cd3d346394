/*
 * Provides the base for letter-of-credit list pages that add per-row arrival or presentation
 * figures. Subclasses supply the arrival/presentation entity name and the letter-of-credit entity
 * name. The list data provider is wrapped, so each fetched page gets arrivalsum (a count of
 * non-registered documents per letter), payamount (their summed doneamount) and notpayamount (the
 * letter amount with upper tolerance, minus payamount). Clicking arrivalsum opens the one matching
 * document or a list of them, and the org filter loses its default value.
 */
package kd.tmc.lc.formplugin.base;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

/**
 * 到单/提示 公用列表类
 */
public abstract class AbstractBaseList extends AbstractTmcListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 去掉组织默认值
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Each common filter column is assumed to be a CommonFilterColumn; only the first org.name
        // column is cleared.
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            if ("org.name".equals(fieldName)) {
                commonFilter.setDefaultValue("");
                break;
            }
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        //扩展列表数据源, 获取 arrivalsum 到单总额(笔), payamount 已付款金额
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Figures are computed only for the rows of the page being fetched, so the extra
                // queries cover just those letters.
                DynamicObjectCollection dataList = super.getData(start, limit);
                if (dataList.isEmpty()) {
                    return dataList;
                }
                AbstractBaseList.this.setArrialSum(dataList);

                return dataList;
            }
        });

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("arrivalsum".equals(fieldName)) {
            // Cancelling stops the framework's default handling of the click; the code below opens
            // the documents behind the count instead.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkID = billList.getFocusRowPkId();
            // This uses the same status filter as setArrialSum, so the documents opened match the
            // number shown in arrivalsum.
            DynamicObjectCollection arrBills = QueryServiceHelper.query(this.getArrEntityName(), "id", new QFilter[]{
                    new QFilter("arrivalstatus", "!=", "lc_arrival".equals(this.getArrEntityName()) ? ArrivalStatusEnum.ARRIVAL_REGISTER.getValue() : PresentStatusEnum.PRESENT_REGISTER.getValue()),
                    new QFilter("lettercredit", "=", pkID)});
            if (EmptyUtil.isEmpty(arrBills)) {
                this.getView().showTipNotification("lc_arrival".equals(this.getArrEntityName()) ? LcFormResourceEnum.AbstractBaseList_0.loadKDString() : LcFormResourceEnum.AbstractBaseList_1.loadKDString());
                return;
            }
            // Exactly one match opens that document read-only in a new main tab; two or more open
            // a list limited to their ids, with the filter panel hidden.
            if (arrBills.size() == 1) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPkId(arrBills.get(0).getLong("id"));
                parameter.setFormId(this.getArrEntityName());
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setBillStatus(BillOperationStatus.VIEW);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);

            } else {
                ListShowParameter paramters = new ListShowParameter();
                paramters.setBillFormId(this.getArrEntityName());
                paramters.getListFilterParameter().getQFilters().add(new QFilter("id", "in", arrBills.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet())));
                paramters.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                paramters.setShowFilter(false);
                paramters.setCustomParam("isquerydefault", "no");
                this.getView().showForm(paramters);
            }
        }
    }


    private void setArrialSum(DynamicObjectCollection dataList) {
        // The list is non-empty here because getData returns early on an empty page; the columns
        // the first row has decide which figures are filled.
        DataEntityPropertyCollection properties = dataList.get(0).getDataEntityType().getProperties();
        boolean isSum = properties.containsKey("arrivalsum");
        boolean isPay = properties.containsKey("payamount");
        boolean isNotPay = properties.containsKey("notpayamount");
        if (!isSum && !isPay && !isNotPay) {
            return;
        }
        Set<Object> billIds = dataList.parallelStream().map(o -> o.getPkValue()).collect(Collectors.toSet());
        // Documents still in the register status are excluded, and the rest are grouped by
        // lettercredit, so each letter gets one count row and one sum row.
        GroupbyDataSet arrivalGroupByLetterDs = QueryServiceHelper.queryDataSet("AbstractBaseList_arr", this.getArrEntityName(), "doneamount,lettercredit",
                new QFilter[]{new QFilter("arrivalstatus", "!=", "lc_arrival".equals(this.getArrEntityName()) ? ArrivalStatusEnum.ARRIVAL_REGISTER.getValue() : PresentStatusEnum.PRESENT_REGISTER.getValue()),
                        new QFilter("lettercredit", "in", billIds)}, null).groupBy(new String[]{"lettercredit"});
        DataSet countDs = arrivalGroupByLetterDs.count().finish();
        DataSet payAmountDs = arrivalGroupByLetterDs.sum("doneamount").finish();

        Map<Long, Integer> billArrSumMap = new HashMap<>();
        // Letters with no qualifying documents get no entry and fall back to 0 below.
        countDs.forEach(o -> billArrSumMap.put(o.getLong("lettercredit"), o.getInteger("count")));

        Map<Long, BigDecimal> billArrPayAmountMap = getBillAmountMap(payAmountDs, "lettercredit", "doneamount");

        Map<Long, BigDecimal> billLetAmountMap = new HashMap<>();
        if (isNotPay) {
            // The credit amount is widened by the upper tolerance percent: amount 1000 with
            // amountscaleupper 10 gives 1000*(1+10/100) = 1100. Grouping by id leaves one row per
            // letter.
            DataSet letteCreditDs = QueryServiceHelper.queryDataSet("AbstractBaseList_lett", this.getLetEntityName(), "id,amount*(1+amountscaleupper/100) letamt",
                    new QFilter[]{
                            new QFilter("id", "in", billIds)}, null)
                    .groupBy(new String[]{"id"})
                    .sum("letamt")
                    .finish();
            billLetAmountMap = getBillAmountMap(letteCreditDs, "id", "letamt");
        }


        for (DynamicObject data : dataList) {
            // Row ids are looked up as Long keys, matching the lettercredit and id values stored
            // in the maps.
            long billId = data.getLong("id");
            if (isSum) {
                data.set("arrivalsum", billArrSumMap.getOrDefault(billId, 0));
            }
            if (isPay) {
                data.set("payamount", billArrPayAmountMap.getOrDefault(billId, BigDecimal.ZERO));
            }
            if (isNotPay) {
                // For example, a letter of 1100 with 400 already paid shows 700; a letter with no
                // paid documents shows the full 1100.
                data.set("notpayamount", billLetAmountMap.getOrDefault(billId, BigDecimal.ZERO).subtract(
                        billArrPayAmountMap.getOrDefault(billId, BigDecimal.ZERO)));
            }
        }
    }

    private Map<Long, BigDecimal> getBillAmountMap(DataSet amountDs, String letField, String amtField) {
        Map<Long, BigDecimal> billAmountMap = new HashMap<>();
        // Each grouped key appears once, so no entry is overwritten.
        amountDs.forEach(o -> billAmountMap.put(o.getLong(letField), o.getBigDecimal(amtField)));
        return billAmountMap;
    }


    /**
     * 获取到单实体
     */
    protected abstract String getArrEntityName();

    /**
     * 获取信用证实体
     */
    protected abstract String getLetEntityName();

}
