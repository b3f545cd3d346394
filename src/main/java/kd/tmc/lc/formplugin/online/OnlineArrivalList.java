/*
 * Builds the online arrival list and fills it with rows from the lc_arrival entity, by filling in
 * the hooks of AbstractOnlineList: the query columns, the filter fields, the status-modify form
 * and how that form opens. fillPageData joins a bank status filter, the online trade channel, any
 * filters cached on the page and the user's authorized organizations. It then streams the matching
 * rows, newest bill number first, into batchInsertListData. When the filter container starts, the
 * fast filters are cut down to three fields.
 */
package kd.tmc.lc.formplugin.online;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.lc.common.enums.TradeChannelEnum;

public class OnlineArrivalList extends AbstractOnlineList {

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        super.filterContainerInit(event);
        List<FilterColumn> fastFilterColumns = this.initArgs.getFastFilterColumns();
        List<String> fastFilterList = Arrays.asList("lettercredit.number", "arrivalno", "billno");
        // Every fast filter column whose field is not credit number, arrival number or bill number
        // is removed, and the removal happens in the live list.
        fastFilterColumns.removeIf(v -> !fastFilterList.contains(v.getFieldName()));
    }

    @Override
    protected String getEntityCaption() {
        return null;
    }

    @Override
    protected void fillPageData() {
        List<QFilter> qFilters = new ArrayList<>();
        String[] statusArr = new String[]{BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.BP.getValue(),
                BeBillStatusEnum.TS.getValue(), BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.NC.getValue()};
        // The five statuses are tested against two fields, and the or below makes a row qualify
        // when either its payment bank status or its acceptance bank status matches. Without it,
        // arrivals that only carry an acceptance result would drop out.
        QFilter payFilter = new QFilter("bebankstatus", "in", statusArr);
        payFilter.or(new QFilter("acceptbebankstatus", "in", statusArr));
        qFilters.add(payFilter);
        qFilters.add(new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue()));
        // Cached page filters are appended only when present, so an empty cache adds no condition.
        if (!CollectionUtils.isEmpty(this.getQFilterFromPagCache())) {
            qFilters.addAll(this.getQFilterFromPagCache());
        }
        // These are the organization ids the current user may see for lc_lettercredit under this
        // app and permission item. The org filter below restricts the rows to them.
        List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(), "lc_lettercredit",
                "47150e89000000ac");
        qFilters.add(new QFilter("org", "in", permOrgList));
        // try-with-resources closes the DataSet once batchInsertListData has consumed it. The
        // select list is getQueryAttributes joined with commas, so each name there has to be a
        // field of the entity.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryLcOnlineData", this.getEntityName(),
                String.join(",",this.getQueryAttributes()), qFilters.toArray(new QFilter[0]), "billno desc")) {
            this.batchInsertListData(dataSet);
        }
    }

    @Override
    protected String[] getQueryAttributes() {
        // Payment and acceptance each keep their own status, message and submit time, so both sets
        // are read for every row.
        return new String[]{"id", "billno", "arrivalno", "org", "lettercredit", "arrivaldate", "arrivalcurrency",
                "arrivalamount", "opetype", "endacceptdate", "endpaydate", "acceptbebankstatus", "acceptreturnmsg",
                "acceptsubmittime", "submittime", "returnmsg", "bebankstatus", "isresubmit"};
    }

    @Override
    protected String getModifyFormId() {
        return "lc_onlineupdatestat";
    }

    @Override
    protected ShowType getShowType() {
        return ShowType.MainNewTabPage;
    }

    @Override
    protected List<String> getCommonFilterColumns() {
        return Collections.singletonList("org.name");
    }

    @Override
    protected List<String> getCommonFilterMainPart() {
        return Collections.singletonList("org");
    }

    @Override
    protected String getEntityName() {
        return "lc_arrival";
    }
}
