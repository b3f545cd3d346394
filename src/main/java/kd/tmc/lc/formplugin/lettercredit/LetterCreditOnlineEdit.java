/*
 * Drives the letter-of-credit edit form. It fills defaults when a bill is created or copied,
 * reacts to field changes, and narrows F7 lookup lists through beforeF7Select. The tradechannel
 * field steers most of this. Offline makes only the credit number mandatory and stamps today as
 * business date. Online makes the business fields mandatory, clears the business date, seeds the
 * two term templates and rebuilds the payment-type options from isforward. Changing bank or org
 * clears lfeeacctbank, since that account is filtered by both. Choosing a beneficiary or notice
 * bank copies country and address from stored data into the bill.
 */
package kd.tmc.lc.formplugin.lettercredit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.PaymentTypeEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * 信用证线上编辑界面插件
 */
public class LetterCreditOnlineEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Template for billterm_tag, written only for online bills in add-new or edit status and only
     * when the field is still empty; the underscores are blanks for the user to fill in.
     */
    private static final String BILL_TERMS = "1.SIGNED COMMERCIAL INVOICE IN_______ORIGINALS AND_______COPIES INDICATING L/C NO. AND CONTRACT NO._________\n"+
            "2.FULL SET _______ SET (TOGETHER WITH _______NON-NEGOTIABLE COPIES) OF CLEAN ON BOARD BILLS OF LADING MADE OUT TO ORDER AND BLANK ENDORSED, MARKED FREIGHT COLLECT PREPAID NOTIFYING APPLICANT WITH FULL NAME AND ADDRESS\n"+
            "3.AIR WAYBILL CONSIGNED TO AND NOTIFY , MARKED FREIGHT COLLECT PREPAID\n"+
            "4.FULL SET (INCLUDING ___ORIGINALS AND ___COPIES) OF INSURANCE POLICY/CERTIFICATE FOR AT LEAST ______% OF THE INVOICE VALUE SHOWING CLAIMS PAYABLE IN CHINA IN CURRENCY OF THE CREDIT, BLANK ENDORSED, COVERING INSTITUTE CARGO CLAUSES (A), INSTITUTE WAR CLAUSES (CARGO) AND INSTITURE STRIKES CLAUSES (CARGO) AND\n"+
            "5.PACKING LIST/WEIGHT MEMO IN ORIGINALS AND COPIES ISSUED BY INDICATING \n"+
            "6.CERTIFICATE OF QUANTITY IN ORIGINALS AND COPIES ISSUED BY INDICATING \n"+
            "7.CERTIFICATE OF QUALITY IN ORIGINALS AND COPIES ISSUED BY INDICATING \n"+
            "8.CERTIFICATE OF ORIGIN IN ORIGINALS AND COPIES ISSUED BY \n"+
            "9.BENEFICIARY’S CERTIFIED COPY OF FAX /E-MAIL DISPATCHED TO THE APPLICANT WITHIN DAYS AFTER SHIPMENT ADVISING NAME OF VESSEL /FLIGHT NO., B/L NO., LOADING PORT /AIRPORT OF DEPARTURE, DATE OF SHIPMENT, CONTRACT NO., L/C NO., AND \n"+
            "10.BENEFICIARY’S CERTIFICATE CERTIFYING THAT EXTRA COPIES OF ALL DOCUMENTS REQUIRED IN THIS CREDIT HAVE BEEN SENT TO THE APPLICANT WITHIN ____ DAYS AFTER SHIPMENT. \n"+
            "11.OTHER DOCUMENTS:";

    /**
     * Template for addterm_tag, written under the same conditions as BILL_TERMS.
     */
    private static final String ADD_TERMS = "*ALL BANKING CHARGES EXCEPT OPENING CHARGE AND ACCEPTANCE COMMISSION ARE FOR ACCOUNT OF BENEFICIARY.\n"+
            "1.DOCUMENTS TO BE PRESENTED WITHIN_____DAYS AFTER THE DATE OF SHIPMENT BUT WITHIN THE VALIDITY OF THE CREDIT.\n"+
            "2.SHIPPER/CONSIGNOR ON ANY DOCUMENT OTHER THAN BENEFICIARY NOT ACCEPTABLE.\n"+
            "3.SHORT FORM/BLANK BACK B/L NOT ACCEPTABLE.\n"+
            "4.BOTH QUANTITY AND AMOUNT ______% MORE OR LESS ARE ALLOWED.\n"+
            "5.ALL DOCUMENTS SHOULD BE FORWARDED TO THE ISSUING BANK IN ONE LOT BY COURIER.\n"+
            "6.ALL DOCUMENTS MUST BE ISSUED IN ENGLISH AND INDICATE THIS CREDIT NUMBER.\n"+
            "*DOCUMENTS MUST NOT BE DATED PRIOR TO THE ISSUANCE DATE OF THIS CREDIT.\n"+
            "7.OTHER CONDITIONS:";

    /**
     * The fee account bank and fee payer controls are hooked only if the form contains them;
     * basenoticebank is cast and hooked without a null check, so the form must contain that
     * control. All three send their lookup opens to beforeF7Select below.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit feeacctBankEdit = this.getControl("lfeeacctbank");
        if (feeacctBankEdit != null) {
            feeacctBankEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit feePayer=this.getControl("feepayer");
        if (feePayer!=null) {
            feePayer.addBeforeF7SelectListener(this);
        }
        ((BasedataEdit) this.getControl("basenoticebank")).addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置申请人地址默认值
        this.setOpenAddressDefVal();
        //设置付款/承兑方式的值域
        Boolean isForward = (Boolean) this.getModel().getValue("isforward");
        // isforward is unboxed directly, so it must already hold a value on a new bill. The
        // default is written without raising data-changed, so propertyChanged does not run for
        // paymenttype here.
        if (!isForward){
            //isforward为否时
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "paymenttype", PaymentTypeEnum.PRESENT_PAY.getValue());
        }
        else {
            //isforward为是时
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "paymenttype", PaymentTypeEnum.PREINST_FORWARD.getValue());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // 设置申请人地址默认值
        this.setOpenAddressDefVal();
        // A copy keeps its payment type, but its business date is reset from the copied channel:
        // online clears it, any other channel sets today.
        this.setBizDateDefValue();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field){
            case "bank":
                // 开证行发生变化清空费用账户银行
                this.getModel().setValue("lfeeacctbank", null);
                break;
            // Org is one of the two inputs to the fee account bank filter, and it also supplies
            // the applicant address, so both are refreshed.
            case "org":
                // 开证人变化清空费用账户银行，并把开证地址默认赋值为组织联系地址
                this.getModel().setValue("lfeeacctbank", null);
                this.setOpenAddressDefVal();
                break;
            // Each helper called here reads tradechannel from the model again; the terms, business
            // date and payment-type helpers each check for online themselves.
            case "tradechannel":
                // 线上线下切换,改变必录字段
                String tradeChannel = (String) this.getModel().getValue("tradechannel");
                this.setMustInputByTradeChannel(tradeChannel);
                this.setTermDefaultVal();
                this.setBizDateDefValue();
                this.setPaymentType();
                break;
            case "isforward":
                //isforward是/否变化，改变付款/承兑方式的选项
                this.setPaymentType();
                break;
            case "benefiter":
                this.setBenefiterDefCountry();
                break;
            // This case has no break and falls into default, which only breaks.
            case "basenoticebank":
                this.setNoticeBankInfo();
            default:
                break;
        }
    }

    /**
     * Combo options and mandatory marks are view state, so they are rebuilt on every bind,
     * including for loaded bills. Unlike the no-argument setPaymentType, this call is not limited
     * to online bills.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 按isforward设置付款/承兑方式的选项
        this.setPaymentType((Boolean) this.getModel().getValue("isforward"));
        // 按交易渠道设置必录字段
        this.setMustInputByTradeChannel((String) this.getModel().getValue("tradechannel"));

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Filters added to this list are applied to the lookup that is about to open, so each case
        // narrows the rows the user can pick.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        switch (property){
            case "lfeeacctbank":
                // The fee account bank lookup needs both an issuing bank and an applicant. If
                // either is empty, a tip is shown and the lookup is cancelled. Otherwise the org's
                // account-bank filter is combined with bank = chosen bank id.
                DynamicObject bank = (DynamicObject) this.getModel().getValue("bank");
                if (EmptyUtil.isEmpty(bank)){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写开证行。", "LetterCreditOnlineEdit_0", "tmc-lc-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (EmptyUtil.isEmpty(org)){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写开证人。", "LetterCreditOnlineEdit_1", "tmc-lc-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                long orgId = org == null ? 0 : org.getLong("id");
                long bankId = bank == null ? 0 : bank.getLong("id");
                QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId).and("bank", "=", bankId);
                qFilters.add(qFilter);
                break;
            case "basenoticebank":
                // For non-online channels, including an empty one, the notice-bank list is left
                // unfiltered. Online bills see only banks whose swift_code is set.
                if (!TradeChannelEnum.ONLINE.getValue().equals(this.getModel().getValue("tradechannel"))){
                    return;
                }
                qFilters.add(QFilter.isNotNull("swift_code"));
                break;
            case "feepayer":
                // The fee payer lookup also requires the issuing bank first, and it reuses the
                // same tip text.
                DynamicObject bankBill = (DynamicObject) this.getModel().getValue("bank");
                if (EmptyUtil.isEmpty(bankBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写开证行。", "LetterCreditOnlineEdit_0", "tmc-lc-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // When the bank's bank_cate id equals OnlineServiceHelper.CCB_BANKTYPE, the list
                // is limited to exactly these two ids. For any other category, those two ids are
                // excluded.
                List<Long> feePayerCCBs=Arrays.asList(2033298412962611200L,2033298573277298688L);
                QFilter feePayerFilter;
                if (OnlineServiceHelper.CCB_BANKTYPE==bankBill.getLong("bank_cate.id")) {
                    feePayerFilter = new QFilter("id", "in", feePayerCCBs);
                }else {
                    feePayerFilter = new QFilter("id", "not in", feePayerCCBs);
                }
                qFilters.add(feePayerFilter);
                break;
        }
    }

    private void setTermDefaultVal() {
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        if (!TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
            return;
        }
        // The templates are only written in add-new or edit status; values the user has already
        // typed are never overwritten.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status || OperationStatus.EDIT == status) {
            if (EmptyUtil.isEmpty(this.getModel().getValue("billterm_tag"))) {
                this.getModel().setValue("billterm_tag", BILL_TERMS);
            }
            if (EmptyUtil.isEmpty(this.getModel().getValue("addterm_tag"))) {
                this.getModel().setValue("addterm_tag", ADD_TERMS);
            }
        }
    }

    /**
     * Replaces only the combo's option list and leaves the stored paymenttype value as it is.
     * False gives the single PRESENT_PAY option; true gives the four forward options in a fixed
     * order.
     */
    private void setPaymentType(boolean isForward) {
        ComboEdit paymentTypeComboEdit = this.getControl("paymenttype");
        if (!isForward) {
            paymentTypeComboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(PaymentTypeEnum.PRESENT_PAY.getName()),PaymentTypeEnum.PRESENT_PAY.getValue())));
        }
        else {
            List<ComboItem> data = new ArrayList<>(4);
            data.add(new ComboItem(new LocaleString(PaymentTypeEnum.INVOICE_FORWARD.getName()),PaymentTypeEnum.INVOICE_FORWARD.getValue()));
            data.add(new ComboItem(new LocaleString(PaymentTypeEnum.PREINST_FORWARD.getName()),PaymentTypeEnum.PREINST_FORWARD.getValue()));
            data.add(new ComboItem(new LocaleString(PaymentTypeEnum.PRESENT_FORWARD.getName()),PaymentTypeEnum.PRESENT_FORWARD.getValue()));
            data.add(new ComboItem(new LocaleString(PaymentTypeEnum.SAILING_FORWARD.getName()),PaymentTypeEnum.SAILING_FORWARD.getValue()));
            paymentTypeComboEdit.setComboItems(data);
        }
    }
    /**
     * 按交易渠道设置必录字段：线下时信用证号必录，否则业务字段必录
     */
    private void setMustInputByTradeChannel(String tradeChannel) {
        // Offline sets creditno as mandatory and the business list as optional. Any other value,
        // null included, does the reverse, because each call passes the flag to registerMustInput.
        boolean isOffLine = TradeChannelEnum.OFFLINE.getValue().equals(tradeChannel);
        TmcViewInputHelper.registerMustInput(this.getView(), isOffLine, new String[]{"creditno"});
        TmcViewInputHelper.registerMustInput(this.getView(),!isOffLine, new String[]{"validdate","contractnum","contractcurrency","benefitaddress","contractamount","days","validaddress"
                ,"lastdate","cargodesc","amountscalelow","amountscaleupper","amountscalelow","amountscaleupper","paymenttype","tradeterms","feepayer","bizcontactinfo"});
    }

    /**
     *  设置申请人地址默认值
     */
    private void setOpenAddressDefVal() {
        // 回显申请人联系地址
        Object org = this.getModel().getValue("org");
        // An empty org leaves applyaddress as it was rather than clearing it.
        if (EmptyUtil.isNoEmpty(org)) {
            DynamicObject orgDynamicObject = (DynamicObject) org;
            this.getModel().setValue("applyaddress", orgDynamicObject.getString("contactaddress"));
        }
    }

    /**
     * The beneficiary may come from more than one entity type. bos_org reads contactaddress; any
     * other type reads bizpartner_address. Either one is aliased as contactaddress, so the read
     * below works for both. Country and address are queried by primary key and copied into
     * benefitcountry and benefitaddress.
     */
    private void setBenefiterDefCountry() {
        DynamicObject benefiter= (DynamicObject) this.getModel().getValue("benefiter");
        if (EmptyUtil.isEmpty(benefiter)){
            return;
        }
        String entityF7 = benefiter.getDynamicObjectType().getName();
        String addressProp = "bos_org".equals(entityF7) ? "contactaddress" : "bizpartner_address";
        String selectProp = "country," + addressProp + " as contactaddress";
        DynamicObject befefiterFromDb=QueryServiceHelper.queryOne(entityF7, selectProp, new QFilter[]{new QFilter("id", "=", benefiter.getPkValue())});
        this.getModel().setValue("benefitcountry",befefiterFromDb.getLong("country"));
        this.getModel().setValue("benefitaddress",befefiterFromDb.getString("contactaddress"));
    }

    private void setNoticeBankInfo() {
        DynamicObject  noticeBank= (DynamicObject) this.getModel().getValue("basenoticebank");
        if (EmptyUtil.isEmpty(noticeBank)){
            return ;
        }
        // A notice bank without a bebank yields id 0 for the filter below. When no bd_bebank row
        // matches, bankcountry and bankaddress are left unchanged.
        Long bebankId= Optional.ofNullable(noticeBank.getDynamicObject("bebank")).map(r -> r.getLong("id")).orElse(0L);
        // Loaded through the cache helper, reading only the country and English address.
        DynamicObject beBankBill= TmcDataServiceHelper.loadSingleFromCache("bd_bebank", "country,address_eng", new QFilter[]{new QFilter("id", "=", bebankId)});
        if (EmptyUtil.isEmpty(beBankBill)){
            return;
        }
        this.getModel().setValue("bankcountry",beBankBill.getLong("country_id"));
        this.getModel().setValue("bankaddress",beBankBill.getString("address_eng"));
    }


    private void setBizDateDefValue(){
        String tradeChannel = (String) this.getModel().getValue("tradechannel");
        // Online bills leave the business date blank; every other channel, including an empty one,
        // gets the current date.
        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
            this.getModel().setValue("bizdate", null);
        } else {
            this.getModel().setValue("bizdate", DateUtils.getCurrentDate());
        }
    }

    /**
     * Entry point for channel and isforward changes. Bills that are not online keep their existing
     * options, so switching to offline leaves whatever list was set last.
     */
    private void setPaymentType(){
        if (!TradeChannelEnum.ONLINE.getValue().equals(this.getModel().getValue("tradechannel"))){
           return;
        }
        boolean isForward = (boolean) this.getModel().getValue("isforward");
        this.setPaymentType( isForward);
    }


}
