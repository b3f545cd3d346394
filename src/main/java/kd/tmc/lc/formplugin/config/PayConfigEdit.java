/*
 * Backs a payment dialog for an arrival bill of a letter of credit. On creation it loads the
 * arrival named by the "id" parameter and fills in the arrival details and the payable amount.
 * Later edits to the different-currency switch, the payable amount or the exchange rate keep the
 * payment amount and the required fields in step. Confirm is cancelled when a different-currency
 * payment is missing its required fields.
 */
package kd.tmc.lc.formplugin.config;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 付款配置编辑插件
 */
public class PayConfigEdit extends AbstractTmcBillEdit{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initArrivalInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName){
            case "isdiffcur":
                setFieldMustInput();
                break;
            case "arrpayamount":
            case "exchangerate":
                calPayAmount();
                break;
            default:
                break;
        }
    }

    private void setFieldMustInput() {
        boolean isDiffcur = (Boolean)this.getModel().getValue("isdiffcur");
        // Turning the switch on seeds a one-to-one conversion: the payment amount equals the
        // arrival amount, the rate is 1 and the currency is the arrival currency, for the user to
        // override. Turning it off drops the mandatory marks but keeps the values.
        if (isDiffcur){
            this.getModel().setValue("payamount", this.getModel().getValue("arrpayamount"));
            this.getModel().setValue("exchangerate", 1);
            this.getModel().setValue("paycurrency", this.getModel().getValue("arrivalcurrency"));
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] { "paycurrency", "exchangerate"});
        }else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] { "paycurrency", "exchangerate"});
        }
    }

    private void calPayAmount(){
        BigDecimal arrPayAmount = (BigDecimal)this.getModel().getValue("arrpayamount");
        BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("exchangerate");
        // The payment amount is the arrival-currency amount times the rate; for example, 380 × 6.5
        // = 2470.
        this.getModel().setValue("payamount", arrPayAmount.multiply(exchangeRate));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // The source is cast without a type check, so every operation on this form must come from
        // an AbstractOperate.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        boolean isDiffcur = (Boolean)this.getModel().getValue("isdiffcur");
        // Required fields are checked only for confirm with a different currency; confirm in the
        // same currency goes ahead without this check.
        if ("confirm".equals(operateKey) && isDiffcur){
            if (!checkMustInput()){
                args.setCancel(true);
            }
        }
    }

    private boolean checkMustInput(){
        return TmcViewInputHelper.checkMustInput(this.getView(), getModel(), true, new String[] { "paycurrency", "payamount", "exchangerate"});
    }

    private void initArrivalInfo(){
        Long pkId = this.getView().getFormShowParameter().getCustomParam("id");
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "id", pkId);
        // Only the listed fields are loaded, which is enough for the values set below.
        DynamicObject arrival = TmcDataServiceHelper.loadSingle(pkId, "lc_arrival", "lettercredit,arrivalno,arrivalcurrency,todoamount,lockamount,endpaydate");
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "lettercredit", arrival.get("lettercredit"));
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "arrivalno", arrival.get("arrivalno"));
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "arrivalcurrency", arrival.get("arrivalcurrency"));
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "todoamount", arrival.get("todoamount"));
        // The payable amount is what is still due minus what is locked; for example, 500 − 120 =
        // 380.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "arrpayamount", arrival.getBigDecimal("todoamount").subtract(arrival.getBigDecimal("lockamount")));
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "realpaydate", arrival.get("endpaydate"));
    }

}
