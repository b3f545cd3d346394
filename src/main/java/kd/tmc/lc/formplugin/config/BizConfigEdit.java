/*
 * Prepares a confirmation dialog for closing, activating, revoking or changing the credit of a
 * letter of credit. It works from the custom parameters "operate", "entity" and "id" passed in
 * when the form is shown. When new data is created, initCreditInfo loads the source bill of the
 * given entity type and copies its key fields into the model. By operation, it then sums the
 * related arrival or presentation bills into accumulated totals and, for issued letters of credit,
 * a remaining amount. During binding, beforeBindData sets the title, the tip, field visibility and
 * captions for the same operation and entity, and on confirm the entity name is forwarded to the
 * operation as a variable.
 */
package kd.tmc.lc.formplugin.config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.property.LetterCreditProp;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

/**
 * 信用证业务配置编辑插件
 */
public class BizConfigEdit extends AbstractTmcBillEdit{

    /**
     * 初始化公共信息
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        Label title = this.getView().getControl("title");
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The "operate" value chooses the layout below, while "entity" tells an issued letter of
        // credit (lc_lettercredit) from a received one (lc_receipt); any other entity value gets
        // no entity-specific text or captions.
        String operate = showParam.getCustomParam("operate");
        String entity = showParam.getCustomParam("entity");
        // The lower and upper tolerance labels are filled for every operation, before the switch.
        this.getModel().setValue("lowstr", LcFormResourceEnum.LetterCreditBaseEdit_0.loadKDString());
        this.getModel().setValue("upperstr", LcFormResourceEnum.LetterCreditBaseEdit_1.loadKDString());
        String content = "";
        switch (operate) {
            // Close hides the credit-type and credit-limit fields, the remark and the revocation
            // field, but leaves the amount totals visible.
            case "close":
                title.setText(ResManager.loadKDString("闭卷确认", "BizConfigEdit_8", "tmc-lc-formplugin", new Object[0]));
                this.getView().setVisible(false, new String[] { "credittype", LetterCreditProp.SRCCREDITLIMIT, LetterCreditProp.CHANGECREDITTYPE, LetterCreditProp.CHANGECREDITLIMIT, "remark" });
                this.getView().setVisible(false, new String[] { "repeal" });
                if ("lc_lettercredit".equals(entity)){
                    content = ResManager.loadKDString("操作闭卷确认后，会将开证登记的信用证状态置为已闭卷。信用证闭卷后将无法再下推到单，也不允许到单再关联选择该信用证，请谨慎操作。", "BizConfigEdit_0", "tmc-lc-formplugin", new Object[0]);
                }
                // For a received letter of credit the captions are renamed for presentations, and
                // the remaining amount is hidden because setTotalAmoutReceipt never fills it.
                if ("lc_receipt".equals(entity)){
                    content = ResManager.loadKDString("操作闭卷确认后，会将收证登记的信用证状态置为已闭卷。信用证闭卷后将无法再下推交单，也不允许交单再关联选择该信用证，请谨慎操作。", "BizConfigEdit_3", "tmc-lc-formplugin", new Object[0]);
                    changeFieldName();
                    this.getView().setVisible(false, new String[] { LetterCreditProp.SURPLUSAMOUNT });
                }
                title.addTips(createTips(content));
                break;
            // Activate also hides the remaining amount, although setTotalAmountCredit still stores
            // a value in that field, the one BizConfigLimitPlugin.getAmount reads on activation.
            case "activate":
                this.getView().setVisible(false, new String[] { LetterCreditProp.SURPLUSAMOUNT, "credittype", LetterCreditProp.SRCCREDITLIMIT, LetterCreditProp.CHANGECREDITTYPE, "remark"});
                this.getView().setVisible(false, new String[] { "repeal" });
                title.setText(ResManager.loadKDString("激活确认", "BizConfigEdit_9", "tmc-lc-formplugin", new Object[0]));
                if ("lc_lettercredit".equals(entity)){
                    content = ResManager.loadKDString("操作激活确认后，会将开证登记的信用证状态置为已登记。信用证激活后将允许再下推到单，允许到单再关联选择该信用证，请谨慎操作。", "BizConfigEdit_1", "tmc-lc-formplugin", new Object[0]);
                    // Only an issued letter of credit keeps the credit-limit control, relabelled
                    // as re-occupying credit; for lc_receipt it is hidden below.
                    BasedataEdit creditLimitEdit = this.getControl(LetterCreditProp.CHANGECREDITLIMIT);
                    creditLimitEdit.setCaption(new LocaleString(ResManager.loadKDString("激活重新占用授信", "BizConfigEdit_10", "tmc-lc-formplugin", new Object[0])));
                }
                if ("lc_receipt".equals(entity)) {
                    this.getView().setVisible(false, new String[] { LetterCreditProp.CHANGECREDITLIMIT });
                    content = ResManager.loadKDString("操作激活确认后，会将收证登记的信用证状态置为已登记。信用证激活后将允许交单再关联选择该信用证，请谨慎操作。", "BizConfigEdit_6", "tmc-lc-formplugin", new Object[0]);
                    changeFieldName();
                }
                title.addTips(createTips(content));
                break;
            // Revoke makes the revocation field visible and hides the arrival and paid totals, and
            // its tip always describes an issued letter of credit, whatever the entity.
            case "repeal":
                this.getView().setVisible(false, new String[] { "credittype", LetterCreditProp.SRCCREDITLIMIT, LetterCreditProp.CHANGECREDITTYPE, LetterCreditProp.CHANGECREDITLIMIT, "remark", LetterCreditProp.ARRIVEAMOUNT, LetterCreditProp.PAYAMOUNT});
                title.setText(ResManager.loadKDString("撤证确认", "BizConfigEdit_11", "tmc-lc-formplugin", new Object[0]));
                this.getView().setVisible(true, new String[] { "repeal" });
                content = ResManager.loadKDString("操作撤证确认后，会将开证登记的信用证状态置为已撤证。", "BizConfigEdit_12", "tmc-lc-formplugin", new Object[0]);
                title.addTips(createTips(content));
                break;
            // Credit change hides the amount totals, makes the new credit type mandatory and adds
            // no tip.
            case "creditchange":
                this.getView().setVisible(false, new String[] { LetterCreditProp.SURPLUSAMOUNT, LetterCreditProp.ARRIVEAMOUNT, LetterCreditProp.PAYAMOUNT});
                TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] { LetterCreditProp.CHANGECREDITTYPE});
                title.setText(ResManager.loadKDString("授信变更", "BizConfigEdit_13", "tmc-lc-formplugin", new Object[0]));
                this.getView().setVisible(false, new String[] { "repeal" });
                break;
            default:
                break;
        }
    }

    /**
     * Relabels the organisation, arrival-total and paid-total controls for the receiving side. The
     * field keys stay the same, so setTotalAmoutReceipt writes presentation totals into the same
     * ARRIVEAMOUNT and PAYAMOUNT fields.
     */
    private void changeFieldName() {
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.setCaption(new LocaleString(ResManager.loadKDString("受益人", "BizConfigEdit_7", "tmc-lc-formplugin", new Object[0])));
        AmountEdit arriveAmountEdit = this.getControl(LetterCreditProp.ARRIVEAMOUNT);
        arriveAmountEdit.setCaption(new LocaleString(ResManager.loadKDString("累计交单金额", "BizConfigEdit_4", "tmc-lc-formplugin", new Object[0])));
        AmountEdit payAmountEdit = this.getControl(LetterCreditProp.PAYAMOUNT);
        payAmountEdit.setCaption(new LocaleString(ResManager.loadKDString("累计已收金额", "BizConfigEdit_5", "tmc-lc-formplugin", new Object[0])));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only operations derived from AbstractOperate are handled; any other source passes
        // through untouched.
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate)source;
            // The key is compared ignoring case, and the entity is passed as an operation variable
            // so that the confirm operation can read which bill type the dialog was opened for.
            if ("confirm".equalsIgnoreCase(op.getOperateKey())) {
                String entity = this.getView().getFormShowParameter().getCustomParam("entity");
                op.getOption().setVariableValue("entity", entity);
            }
        }
    }

    /**
     * Wraps plain text in a tip of type text for the title label.
     */
    public Tips createTips(String content){
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(content));
        return tips;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCreditInfo();
    }

    private void  initCreditInfo(){
        // "id" is read as a Long and must name an existing bill of the type in "entity". The
        // loaded record supplies the number, currency, amount, organisation, bank and tolerance
        // percentages copied below.
        Long pkId = this.getView().getFormShowParameter().getCustomParam("id");
        String entity = this.getView().getFormShowParameter().getCustomParam("entity");
        this.getModel().setValue("id", pkId);
        DynamicObject credit = TmcDataServiceHelper.loadSingle(pkId, entity);
        this.getModel().setValue("creditno", credit.get("creditno"));
        this.getModel().setValue("currency", credit.get("currency"));
        this.getModel().setValue("amount", credit.get("amount"));
        this.getModel().setValue("org", credit.get("org"));
        this.getModel().setValue("bank", credit.get("bank"));
        this.getModel().setValue("amountscalelow", credit.get("amountscalelow"));
        this.getModel().setValue("amountscaleupper", credit.get("amountscaleupper"));
        String operate = this.getView().getFormShowParameter().getCustomParam("operate");
        // The operation key is also kept in the "operate" field, which is the value
        // BizConfigLimitPlugin.getAmount reads.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "operate", operate);
        // Credit change starts with the new credit type equal to the current one and shows the
        // current credit limit as the source value.
        if ("creditchange".equals(operate)){
            this.getModel().setValue("credittype", credit.get("credittype"));
            this.getModel().setValue(LetterCreditProp.CHANGECREDITTYPE, credit.get("credittype"));
            this.getModel().setValue(LetterCreditProp.SRCCREDITLIMIT, credit.get("creditlimit"));
        }else if("close".equals(operate) || "repeal".equals(operate)){
            if ("lc_lettercredit".equals(entity)){
                setTotalAmountCredit(pkId, operate);
            }
            if ("lc_receipt".equals(entity)){
                setTotalAmoutReceipt(pkId);
            }
        }else if("activate".equals(operate)){
            // Activating an issued letter of credit preloads the credit fields as credit change
            // does, then computes the totals, which may hide the credit-limit control when nothing
            // remains.
            if ("lc_lettercredit".equals(entity)){
                this.getModel().setValue("credittype", credit.get("credittype"));
                this.getModel().setValue(LetterCreditProp.CHANGECREDITTYPE, credit.get("credittype"));
                this.getModel().setValue(LetterCreditProp.SRCCREDITLIMIT, credit.get("creditlimit"));
                setTotalAmountCredit(pkId, operate);
            }
            if ("lc_receipt".equals(entity)){
                setTotalAmoutReceipt(pkId);
            }
        }
    }

    private void setTotalAmountCredit(Long pkId, String operate){
        // Sums every arrival bill linked to this letter of credit except those still in the
        // registered arrival status. With no matching bills, both totals stay zero.
        QFilter qFilter = new QFilter("lettercredit", "=", pkId);
        qFilter.and("arrivalstatus", "!=", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue());
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival", "arrivalamount,doneamount", qFilter.toArray());
        BigDecimal arrivalAmount = BigDecimal.ZERO;
        BigDecimal doneAmount = BigDecimal.ZERO;
        for (DynamicObject arrivalBill : arrivalBills){
            arrivalAmount = arrivalAmount.add(arrivalBill.getBigDecimal("arrivalamount"));
            doneAmount = doneAmount.add(arrivalBill.getBigDecimal("doneamount"));
        }
        this.getModel().setValue(LetterCreditProp.ARRIVEAMOUNT, arrivalAmount);
        this.getModel().setValue(LetterCreditProp.PAYAMOUNT, doneAmount);
        // Uses the amount and upper percentage that initCreditInfo has already copied into the
        // model, so this method must run after those setValue calls.
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        BigDecimal amountUpper = (BigDecimal)this.getModel().getValue("amountscaleupper");
        // Percent is divided by 100 to 4 places with HALF_UP. For example, 1000 × (1 +
        // 10/100) = 1100; if 300 is paid, the surplus is 800.
        BigDecimal amt = amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP)));
        BigDecimal surplusAmount = amt.subtract(doneAmount);
        // Only a positive remainder is stored. For example, amount 1000 with a 10% upper tolerance
        // gives 1100; if 1200 has been paid, the remainder is -100, the remaining field is left as
        // it was and, on activation, the credit-limit control is hidden.
        if (BigDecimal.ZERO.compareTo(surplusAmount) < 0){
            this.getModel().setValue(LetterCreditProp.SURPLUSAMOUNT, surplusAmount);
        }else if ("activate".equals(operate)){
            this.getView().setVisible(false, new String[]{LetterCreditProp.CHANGECREDITLIMIT});
        }
    }

    private void setTotalAmoutReceipt(Long pkId){
        // Repeats the summing for a received letter of credit over presentation bills, excluding
        // those in the registered presentation status. The status is filtered on the field name
        // arrivalstatus, and no remaining amount is computed.
        QFilter qFilter = new QFilter("lettercredit", "=", pkId);
        qFilter.and("arrivalstatus", "!=", PresentStatusEnum.PRESENT_REGISTER.getValue());
        DynamicObjectCollection presentBills = QueryServiceHelper.query("lc_present", "arrivalamount,doneamount", qFilter.toArray());
        BigDecimal presentAmount = BigDecimal.ZERO;
        BigDecimal doneAmount = BigDecimal.ZERO;
        for (DynamicObject presentBill : presentBills){
            presentAmount = presentAmount.add(presentBill.getBigDecimal("arrivalamount"));
            doneAmount = doneAmount.add(presentBill.getBigDecimal("doneamount"));
        }
        this.getModel().setValue(LetterCreditProp.ARRIVEAMOUNT, presentAmount);
        this.getModel().setValue(LetterCreditProp.PAYAMOUNT, doneAmount);
    }

}
