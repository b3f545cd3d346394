/*
 * Adds the handling for the online acceptance list's accept, payment, protest and acptpay
 * operations. Before one of these runs, it requires a selected row and puts an OPETYPE variable on
 * the operation option. After it succeeds, it opens a modal edit form for the first successful
 * primary key. That form's close callback then refreshes the billlistap grid, and recommitbe
 * refreshes the grid directly.
 */
package kd.tmc.lc.formplugin.arrival;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description: 到单受理列表
 */
public class ArrivalBillOnlineList extends AbstractTmcListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operate key alone picks the branch; keys not listed in the switch pass through
        // unchanged.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Long arrivalId;
        switch (operateKey) {
            case "accept":
            case "payment":
            case "protest":
                // If getSelectedId gives nothing usable, the operation is cancelled before it
                // reaches the server, so afterDoOperation never opens a dialog without a row.
                arrivalId = getSelectedId();
                if (EmptyUtil.isEmpty(arrivalId)) {
                    args.setCancel(true);
                    return;
                }
                // OPETYPE carries the plain operate key, so the server-side operation can tell
                // accept, payment and protest apart.
                formOperate.getOption().setVariableValue("OPETYPE", operateKey);
                break;
            case "acptpay":
                arrivalId = getSelectedId();
                if (EmptyUtil.isEmpty(arrivalId)) {
                    args.setCancel(true);
                    return;
                }
                // acptpay runs on the server as a payment, but the dialog still receives "acptpay"
                // as OPERATE_NUMBER from args.getOperateKey().
                formOperate.getOption().setVariableValue("OPETYPE", "payment");
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result opens nothing and leaves the list as it was.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "accept":
                showForm(args, "lc_onlineaccept");
                break;
            case "acptpay":
            case "payment":
                showForm(args, "lc_onlinepayment");
                break;
            case "protest":
                showForm(args, "lc_onlineprotest");
                break;
            case "recommitbe":
                // recommitbe opens no dialog, so the grid is reloaded here rather than through the
                // close callback.
                BillList listap = this.getControl("billlistap");
                listap.refreshData();
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the CLOSECALLBACK id set in showForm is handled; other callbacks are ignored.
        switch (actionId) {
            case "CLOSECALLBACK":
                BillList listap = this.getControl("billlistap");
                listap.refreshData();
        }
    }

    private void showForm(AfterDoOperationEventArgs args, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
        // Only the first successful primary key is passed; an empty list sends 0L as the id.
        showParameter.setCustomParam("id", EmptyUtil.isNoEmpty(pkIds) ? pkIds.get(0) : 0L);
        showParameter.setCustomParam("OPERATE_NUMBER", args.getOperateKey());
        // Registering this plugin as the callback target is what makes closedCallBack refresh the
        // list when the dialog closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK"));
        this.getView().showForm(showParameter);
    }
}
