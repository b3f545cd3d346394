/*
 * Acceptance submit plugin that fills in the hooks of AbstractOnlineCommitBeEdit. The hooks give
 * the properties to select, the operate key accept, and the ACCEPT arrival-way value as the
 * operate parameter. On the confirm operation it also checks trancode after the parent's own
 * beforeDoOperation has run.
 */
package kd.tmc.lc.formplugin.online;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 *  承兑提交编辑插件
 * 
 *
 */
public class OnlineAcceptEdit extends AbstractOnlineCommitBeEdit {

	@Override
	protected String getSelectProps() {
		return "id,paynature,ibpisref,ibppaytype,trancode";
	}
	
	@Override
	protected String getOperateKey() {
		return "accept";
	}
	
	@Override
	protected String getOperateParam() {
		return ArrivalWayEnum.ACCEPT.getValue();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case "confirm":
				validateConfirm(args);
				break;
			default:break;
		}
	}
	
	private void validateConfirm(BeforeDoOperationEventArgs args) {
		String tranCode = (String) this.getModel().getValue("trancode");
		// An empty transaction code is not checked and does not block confirm.
		if (EmptyUtil.isEmpty(tranCode)) {
			return;
		}
		
		// The code must pass OnlineServiceHelper.isNumeric and be exactly 6 characters. For
		// example, "123456" passes, "12345" fails on length, and "12a456" fails the numeric check.
		if (!OnlineServiceHelper.isNumeric(tranCode) || 6 != tranCode.length()) {
			args.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("交易编码必须为6位数字。", "OnlinePaymentEdit_3", "tmc-lc-formplugin", new Object[0]));
		}
	}

}
