/*
 * List plugin over lc_arronlineresult rows. The arrquery button opens the lc_arrsynctrans form as
 * a modal dialog. When that dialog closes, the list runs refresh. A click on lcbillno opens the
 * matching lc_arrival bill read-only in a new tab. downloadfile is checked first. When every file
 * is already marked downloaded, the operation is cancelled and the user is asked to confirm, and a
 * Yes reruns downloadfile through TmcOperateServiceHelper. A successful arrregister redraws the
 * view, and filter setup drops two default filter columns.
 */
package kd.tmc.lc.formplugin.online;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.FileListResponseDetail;
import kd.tmc.lc.common.enums.FileDownloadStatusEnum;

/**
 *  到单记录查询单列表插件
 *
 */
public class ArriveOnlineQueryList extends AbstractTmcListPlugin {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		removeSpareFilter(args);
		setOrgDefValue(args);
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		switch (fieldName) {
			case "lcbillno":
				showArrivalBill(args);
				break;
			default:break;
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		switch (operate.getOperateKey()) {
			case "arrquery":
				// Opens the dialog but does not cancel args, so the arrquery operation itself
				// still goes ahead.
				showQueryForm();
				break;
			case "downloadfile":
				validateBeforeDownload(args);
				break;
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
			case "CONFIRM_DOWNLOAD":
				// Reached from the confirm box shown in validateBeforeDownload. Any answer other
				// than Yes does nothing.
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					// Runs downloadfile directly for the id from getSelectedId, because the first
					// attempt was cancelled in order to ask.
					TmcOperateServiceHelper.execOperate("downloadfile", "lc_arronlineresult",
							new Object[] { getSelectedId() },OperateOption.create());
				}
				break;
			default:break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
			return;
		}
		
		AbstractOperate operate = (AbstractOperate) args.getSource();
		switch (operate.getOperateKey()) {
			case "arrregister":
				getView().updateView();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// The action id matches the CloseCallBack id set in showQueryForm, so the list reloads
		// after the sync dialog closes.
		if ("arrquery".equals(actionId)) {
			getView().invokeOperation("refresh");
		}
	}

	private void showQueryForm() {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId("lc_arrsynctrans");
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		showForm.setCloseCallBack(new CloseCallBack(this, "arrquery"));
		getView().showForm(showForm);
	}
	
	private void showArrivalBill(HyperLinkClickArgs event) {
		// Cancels the default hyperlink handling, so only the bill opened below is shown.
		event.setCancel(true);
		BillList source = (BillList) event.getHyperLinkClickEvent().getSource();
		Object rowPkId = source.getFocusRowPkId();
		// Re-reads lcbillno by the focused row's primary key. A row deleted since the list loaded
		// returns null and gets the tip below.
		DynamicObject arrOnline = QueryServiceHelper.queryOne("lc_arronlineresult",
				"lcbillno", new QFilter[] { new QFilter("id", "=", rowPkId) });
		if (EmptyUtil.isEmpty(arrOnline)) {
			this.getView().showTipNotification(ResManager.loadKDString("到单记录查询单中数据已不存在，请检查！",
					"ArriveOnlineQueryList_1", "tmc-lc-formplugin", new Object[0]));
			return;
		}
		
		// Finds arrival bills by bill number, with no ordering and no row limit. If several match,
		// the first id returned is opened.
		List<Object> arrivalIds = QueryServiceHelper.queryPrimaryKeys("lc_arrival",
				new QFilter[] { new QFilter("billno", "=", arrOnline.getString("lcbillno")) }, "", -1);
		if (EmptyUtil.isEmpty(arrivalIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("到单处理单数据不存在，请检查！",
					"ArriveOnlineQueryList_2", "tmc-lc-formplugin", new Object[0]));
			return;
		}
		
		BillShowParameter showForm = new BillShowParameter();
		showForm.setFormId("lc_arrival");
		showForm.setPkId(arrivalIds.get(0));
		showForm.setStatus(OperationStatus.VIEW);
		showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showForm);
	}
	
	/**
     * 过滤条件初始化，移除多余过滤字段
     */
    protected void removeSpareFilter(FilterContainerInitArgs args) {
        FilterContainerInitEvent initEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> commonFilterColumns = initEvent.getCommonFilterColumns();
        // Removes the createtime column from the common filters and billno from the fast filters
        // before they are shown.
        commonFilterColumns.removeIf(v -> "createtime".equals(v.getFieldName()));
        List<FilterColumn> fastFilterColumns = initEvent.getFastFilterColumns();
        fastFilterColumns.removeIf(v -> "billno".equals(v.getFieldName()));
    }
	
	private void setOrgDefValue(FilterContainerInitArgs args) {
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		// Each column is cast to CommonFilterColumn. The loop stops at the first column whose
		// field is org.id.
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilter.getFieldName();
			if ("org.id".equals(fieldName)) {
				commonFilter.setDefaultValue("");
				break;
			}
		}
	}
	
	private void validateBeforeDownload(BeforeDoOperationEventArgs args) {
		Long selectedId = getSelectedId();
		// With no selected row, the operation is cancelled without a message.
		if (EmptyUtil.isEmpty(selectedId)) {
			args.setCancel(true);
			return;
		}
		
		DynamicObject arrOnline = QueryServiceHelper.queryOne("lc_arronlineresult",
				"filelist_tag,filestatus,filelistres_tag",
				new QFilter[] { new QFilter("id", "=", selectedId) });
		
		// A record deleted meanwhile has no file list either.
		String fileListStr = arrOnline == null ? null : arrOnline.getString("filelist_tag");
		if (EmptyUtil.isEmpty(fileListStr)) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("文件列表为空，无需下载。",
					"ArriveOnlineQueryList_3", "tmc-lc-formplugin", new Object[0]));
			return;
		}
		
		// Blocks a second download while filestatus is in a downloading state.
		if (FileDownloadStatusEnum.isDownloading(arrOnline.getString("filestatus"))) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("文件正在下载中，请稍后再试。",
					"ArriveOnlineQueryList_4", "tmc-lc-formplugin", new Object[0]));
			return;
		}
		
		String fileResStr = arrOnline.getString("filelistres_tag");
		// With no earlier download response, nothing is known to be downloaded, so the operation
		// goes ahead without a prompt.
		if (EmptyUtil.isEmpty(fileResStr)) {
			return;
		}
		
		List<FileListResponseDetail> fileResList = JSONArray.parseArray(fileResStr, FileListResponseDetail.class);
		// Counts files whose getDownLoad is false. Example: three entries all true give 0, so the
		// user is asked to confirm. One false entry gives 1, and the download runs at once. An
		// empty JSON array also gives 0.
		long failNum = fileResList.stream().filter(r -> !r.getDownLoad()).count();
		if (failNum == 0) {
			args.setCancel(true);
			// The confirm box is tied to CONFIRM_DOWNLOAD, which confirmCallBack handles.
			this.getView().showConfirm(ResManager.loadKDString("文件已全部下载成功，是否继续下载？",
					"ArriveOnlineQueryList_5", "tmc-lc-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("CONFIRM_DOWNLOAD", this));
		}
	}

}
