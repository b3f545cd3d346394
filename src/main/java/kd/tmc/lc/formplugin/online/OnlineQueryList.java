/*
 * Handles the list of online query results. Clicking a credit bill number cancels the default link
 * and opens the lc_lettercredit bill with that number read-only in a new tab; the number is found
 * through the lc_onlineresult record. The query operation opens the lc_synctrans form as a modal.
 * A successful letterregister refreshes the view. The common filters are trimmed to org id, bank
 * name and business date, the org filter loses its default, and the bill number fast filter is
 * removed.
 */
package kd.tmc.lc.formplugin.online;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class OnlineQueryList extends AbstractTmcListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "lcbillno":
                //取消原来的关联关系。
                args.setCancel(true);
                this.lcHyperLinkClick(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initFilterItem(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // An empty default means the list opens with no organization preset in the common
            // filter.
            if ("org.id".equals(fieldName)) {
                commonFilter.setDefaultValue("");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "query":
                // Opening the sync form does not cancel the query operation itself.
                this.syncTrans();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing result or a failed operation leaves the view as it is.
        if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "letterregister":
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    protected void initFilterItem(FilterContainerInitArgs args) {
        this.removeSpareFilter(args);
    }

    protected List<String> getCommonFilterColumns() {
        return Arrays.asList("org", "bank", "bizdate");
    }

    protected void removeSpareFilter(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        List<String> commonFilterNames = Arrays.asList("org.id", "bank.name", "bizdate");
        filterColumns.removeIf(v -> !commonFilterNames.contains(v.getFieldName()));
        // This is a substring test on "billno", so it removes the column named billno and also any
        // column whose name is part of that word.
        args.getFastFilterColumns().removeIf(v -> "billno".contains(v.getFieldName()));
    }

    private void syncTrans() {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("lc_synctrans");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        // When the modal closes, it reports back to this plugin under the callback key synctrans.
        showForm.setCloseCallBack(new CloseCallBack(this, "synctrans"));
        this.getView().showForm(showForm);
    }

    private void lcHyperLinkClick(HyperLinkClickArgs args) {
        int rowIndex = args.getRowIndex();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRowCollection currentSelectedRowInfo = billList.getSelectedRows();
        // With no selected rows, the click opens nothing.
        if (EmptyUtil.isEmpty(currentSelectedRowInfo)) {
            return;
        }
        for (ListSelectedRow listSelectedRow : currentSelectedRowInfo) {
            // Only the selected row whose row key equals the clicked row index is handled. Any
            // other selected rows are skipped.
            if (rowIndex != listSelectedRow.getRowKey()) {
                continue;
            }
            Object pkId = listSelectedRow.getPrimaryKeyValue();
            DynamicObject onlineResult = QueryServiceHelper.queryOne("lc_onlineresult", "lcbillno",
                    new QFilter[]{new QFilter("id", "=", pkId)});
            // At most one letter-of-credit id with the result's lcbillno is fetched. If none is
            // found, the row is skipped and no form opens.
            List<Object> lcBillIds = QueryServiceHelper.queryPrimaryKeys(getHyperLinkName(), new QFilter[]{
                            new QFilter("billno", "=", onlineResult.get("lcbillno"))}, "", 1);
            if (EmptyUtil.isEmpty(lcBillIds)) {
                continue;
            }
            BillShowParameter parameter = new BillShowParameter();
            // VIEW status opens the bill read-only, in a new main tab.
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId(this.getHyperLinkName());
            parameter.setPkId(lcBillIds.get(0));
            parameter.setCaption(ResManager.loadKDString("开证处理", "OnlineQueryList_0",
                    "tmc-lc-formplugin", new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    private String getHyperLinkName() {
        return "lc_lettercredit";
    }

}
