/*
 * Form plugin for the dialog that syncs transaction records for a chosen organization, bank type,
 * credit number and date range. It limits the org picker to organizations the current user is
 * authorized for. Changing org or bank type clears creditno. Before the synctrans operation it
 * checks the inputs in a fixed order and cancels on the first failure. After a successful sync it
 * hands the model to SyncStatusHelper under the key lc_arrsynctrans.
 */
package kd.tmc.lc.formplugin.online;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.OnlineServiceHelper;
import kd.tmc.lc.formplugin.helper.SyncStatusHelper;

/**
 * desc: 同步交易记录
 */
public class ArrSyncTransEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		// Only the org field gets this listener, so beforeF7Select only ever sees "org" here.
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	 // The picker uses this filter list, so a filter added to it narrows the rows the user can
	 // choose from.
	 List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
	 String field = beforeF7SelectEvent.getProperty().getName();
	 switch (field) {
		case "org":
			String appId = getView().getFormShowParameter().getAppId();
			// Authorized bank org ids for the current user and this app, checked against the
			// lc_arronlineresult entity and the given permission item.
			List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
					appId, "lc_arronlineresult", "47150e89000000ac");
			// If the user is authorized for no org, the "in" filter gets an empty list.
			qFilters.add(new QFilter("id", "in", authOrgList));
			break;
		default:break;
	 }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String field = e.getProperty().getName();
		switch (field) {
			case "org":
			case "banktype":
				// creditno is cleared after either change, so a credit number picked under the old
				// org or bank type is not kept.
				this.getModel().setValue("creditno", null);
				break;
			default:break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
			case "synctrans":
				validateBeforeSync(args);
				break;
			default:break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		OperationResult operationResult = args.getOperationResult();
		// A missing or failed result skips the post-sync status update.
		if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
			return;
		}
		
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			case "synctrans":
				SyncStatusHelper.syncStatus(this.getModel(), "lc_arrsynctrans");
				break;
			default:break;
		}
	}

	/**
	 * Checks run in this order: start date, end date, date order, bank type, the one-day rule for
	 * one bank type, and then org. The first failure shows its tip, cancels the operation and
	 * returns, so only one message ever appears.
	 */
	private void validateBeforeSync(BeforeDoOperationEventArgs args) {
		Date startDate = (Date) this.getModel().getValue("startdate");
		if (EmptyUtil.isEmpty(startDate)) {
			this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。",
					"SyncTransEdit_0", "tmc-lc-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		Date endDate = (Date) this.getModel().getValue("enddate");
		if (EmptyUtil.isEmpty(endDate)) {
			this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。",
					"SyncTransEdit_1", "tmc-lc-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// Compares full Date values. Equal dates pass, and a start later than the end is rejected.
		if (startDate.compareTo(endDate) > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("开始日期必须小于等于结束日期。",
					"SyncTransEdit_2", "tmc-lc-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

		DynamicObject bankType = (DynamicObject) this.getModel().getValue("banktype");
		if (EmptyUtil.isEmpty(bankType)) {
			this.getView().showTipNotification(ResManager.loadKDString("银行类别不能为空。",
					"SyncTransEdit_4", "tmc-lc-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// bankType was already checked for null above, so getLong is reached only with a value.
		// Example: with this bank type, a start of the 1st and an end of the 3rd are rejected,
		// while the 1st to the 1st passes.
		if (OnlineServiceHelper.CCB_BANKTYPE.longValue() == bankType.getLong("id")
				&& startDate.compareTo(endDate) != 0) {
			this.getView().showTipNotification(ResManager.loadKDString("银行类别为建设银行时，开始日期与截止日期必须相等。",
					"SyncTransEdit_5", "tmc-lc-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// Org is checked last, so a missing org is reported only after every date and bank type
		// check has passed.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (EmptyUtil.isEmpty(org)) {
			this.getView().showTipNotification(ResManager.loadKDString("开证人不能为空。",
					"SyncTransEdit_3", "tmc-lc-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
	}

}
