/*
 * List plugin for the opening-balance bills of letters of credit and receipts. It clears the
 * default value of the organization quick filter. It reloads the current page after a successful
 * finishinit or cancelinit operation. For a successful tracklc operation, it checks that the
 * selected opening bill is audited, then finds audited formal bills with the same credit number
 * and opens them in a new tab.
 */
package kd.tmc.lc.formplugin.init;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 信用证、回单期初信息单据列表
 */
public class LetterCreditInitList extends AbstractTmcListPlugin {
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Only the common filter on the org.name field is changed, so the list opens without a
		// preset organization.
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilter.getFieldName();
			// 清空默认值
			if ("org.name".equals(fieldName)) {
				commonFilter.setDefaultValue("");
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作的结果
	 	OperationResult operationResult = args.getOperationResult();
		// 仅处理操作成功的业务
		if(operationResult == null || !operationResult.isSuccess()) {
			return;	
		}
		
		// 点击操作的key
		String operateKey = args.getOperateKey();
		// Both operations change the bill status shown in the grid, so the current page is
		// reloaded to show it.
		if ("finishinit".equals(operateKey) || "cancelinit".equals(operateKey)) {
			BillList billList = this.getControl("billlistap");
			// 刷新列表当前页
			billList.refreshData();
		} else if ("tracklc".equals(operateKey)) {
			trackLetterCredit();
		}
	}
	
	/**
	 * 联查本模块初始化信息且是已审核状态的单，联查跳到正式信用证/回单页面。
	 */
	private void trackLetterCredit() {
		Long id = super.getSelectedId();
 		
 		// With no selected row there is nothing to track, and the method returns silently.
 		if (EmptyUtil.isEmpty(id)) {
			return;
		}
 		
 		// 关联正式单据单据标识
 		String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
 		// Any list form other than lc_lettercredit_init is treated as the receipt opening list and
 		// queries lc_receipt_init.
 		String entityName = "lc_lettercredit_init".equals(formId) ? "lc_lettercredit_init" : "lc_receipt_init"; 
		QFilter idqFilter = new QFilter("id", "=", id);
		DynamicObject letterCreditInit = QueryServiceHelper.queryOne(entityName, 
				String.join(",", "creditno", "billstatus"),
    	        idqFilter.toArray());
		
		// The bill must exist and carry the AUDIT status value, otherwise a tip is shown and no
		// formal bill is looked up.
		if (EmptyUtil.isEmpty(letterCreditInit) 
				|| !BillStatusEnum.AUDIT.getValue().equals(letterCreditInit.getString("billstatus"))) {
			this.getView().showTipNotification(
                	ResManager.loadKDString("已审核状态才能联查信用证。", "LetterCreditInitList_1", "tmc-lc-formplugin", new Object[0]));
			return;
		}
		
		// Uses the same mapping as the opening entity: lc_lettercredit_init maps to
		// lc_lettercredit, anything else to lc_receipt.
		String formalEntityName = "lc_lettercredit_init".equals(formId) ? "lc_lettercredit" : "lc_receipt";
		// Formal bills are matched on the opening bill's credit number, and only audited ones are
		// returned.
		QFilter qFilter = new QFilter("creditno", "=", letterCreditInit.getString("creditno"));
		qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		DynamicObjectCollection formalBills = QueryServiceHelper.query(formalEntityName, "id", qFilter.toArray());
		
		if (EmptyUtil.isEmpty(formalBills)) {
			this.getView().showTipNotification(
                	ResManager.loadKDString("没有关联数据。", "LetterCreditInitList_0", "tmc-lc-formplugin", new Object[0]));
			return;
		}
        // The ids of every matching formal bill are collected in query order and passed on.
        this.showTrackView(formalBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
 	}

    /**
     * Opens one id as a read-only bill and several ids as a filtered list, both in a new main tab.
     * The target form is the list's bill form id with "_init" removed, so lc_receipt_init becomes
     * lc_receipt.
     */
    protected void showTrackView(List<Long> pkIds) {
        IFormView view = this.getView();
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId(formId.replace("_init", ""));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            // Organization isolation is turned off for this list, so the id filter alone decides
            // which rows appear.
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(formId.replace("_init", ""));
            showParameter.getListFilterParameter().setQFilters(
                    Collections.singletonList(new QFilter("id", "in", pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The filter panels are hidden because the list is already narrowed to the tracked
            // ids.
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }
}
