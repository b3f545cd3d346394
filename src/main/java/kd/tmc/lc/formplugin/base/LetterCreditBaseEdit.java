/*
 * Backs the shared edit form for letter-of-credit bills: it fills defaults on new bills, sets
 * must-input rules and date bounds after binding, and fills dependent fields when the user edits a
 * field. propertyChanged dispatches by field key to private fillers, which read the model and
 * write related fields, mostly through setValWithoutPropChgEvt. When a change to a country or
 * address field reaches propertyChanged, a page-cache flag is set for that field, and later
 * automatic fills check the flag through isCanRefresh and skip that field. Bank fields open a
 * bd_bebank list whose close callback carries the field key, and closedCallBack writes the chosen
 * bank name back under that key.
 */
package kd.tmc.lc.formplugin.base;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.BaseDataHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

/**
 * @description：信用证单据基础表单
 */
public class LetterCreditBaseEdit extends AbstractBillPlugIn implements MainOrgChangeListener, BeforeF7SelectListener {
    /**
     * Used only by initApplyInfo, which logs the applicant and its contact address each time it
     * runs.
     */
    private static final Log logger = LogFactory.getLog(LetterCreditBaseEdit.class);

    /**
     * Wires the form's events to this plugin: button clicks on the four bank text fields go to
     * click, org changes go to afterChangeMainOrg, and opening the benefiter lookup goes to
     * beforeF7Select. All seven controls must exist on the form, because each result is used
     * without a null check.
     */
    public void registerListener(EventObject e) {
        TextEdit noticeBank = this.getControl("noticebank");
        TextEdit reimbursingBank = this.getControl("reimbursingbank");
        TextEdit confirmingBank = this.getControl("confirmingbank");
        TextEdit negotiatingBank = this.getControl("negotiatingbank");
        noticeBank.addButtonClickListener(this);
        reimbursingBank.addButtonClickListener(this);
        confirmingBank.addButtonClickListener(this);
        negotiatingBank.addButtonClickListener(this);
        MainOrgEdit mainOrgEdit = this.getView().getControl("org");
        mainOrgEdit.addMainOrgChangeListener(this);
        BasedataEdit benefitEdit = this.getControl("benefiter");
        benefitEdit.addBeforeF7SelectListener(this);
    }
    /**
     * Runs only for a new bill, so the contact phone and applicant country and address are filled
     * here from whatever the bill type default and the initial org and contactor values give.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LetterCreditHelper.setDefaultBillType(getModel());
        // 业务联系人手机
        initBizContactInfo();
        // 开证申请人办公地址和开证申请人所在国家
        initApplyInfo();
    }

    /**
     * Runs on every bind, including reopening a saved bill, so it sets only control state (date
     * bounds, must-input flags) and display labels, and leaves the delivery-term dates themselves
     * unchanged.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 交单期限
        initDealBillTerm();
        // 受益人类型
        initBenefiterType();
        // 远期天数必录控制
        setForwardDaysMustInput();
        //大小写金额
        setLowUpStr();
    }

    /**
     * Each case reads the just-changed value back from the model rather than from args, so the
     * fillers below work the same whether they are called from here or from the load hooks.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        final String propName = args.getProperty().getName();
        switch (propName) {
            case "bizcontactor":// 业务联系人
                initBizContactInfo();
                break;
            case "benefiter":// 受益人
                initBenefitCountry();
                setBenefiterOther();
                break;
            case "benefitertype":// 受益人类型
                initBenefiterType();
                // 受益人 受益人名称 四元素清空
                delBenefiterF7();
                break;
            case "org":// 申请方
                initApplyInfo();
                break;
            case "validdate":// 有效期
                setDealBillTerm();
                break;
            case "dealbilltermend":// 交单期限
                setValidDateMin();
                break;
            case "material":// 物料 型号带出
                // Only the first change in the set is used. For example, if material changes on
                // entry row 2, modelnum on row 2 is refilled.
                int index = args.getChangeSet()[0].getRowIndex();
                setModelNum(index);
                break;
            case "benefitcountry":// 受益人所在国家
                // 根据受益人所在国获取发货国、受益人所在地址
                setPageCache(propName);
                setCargoCountry();
                break;
            case "cargocountry":// 发货国
            case "benefitaddress":// 受益人所在地址
            case "bankcountry":// 受益行所在国
            case "bankaddress":
                // 受益行所在地址
                setPageCache(propName);
                break;
            case "isforward":
                setForwardDaysMustInput();
                break;
            default:
                break;
        }
    }

    /**
     * Open-card business applications (lc_bizapply with the OPEN_CARD biztype) return early, so
     * whatever must-input state forwarddays already has is left unchanged for them.
     */
    private void setForwardDaysMustInput(){
        // 开证业务申请不控制远期天数必录
        if("lc_bizapply".equals(getModel().getDataEntityType().getName())){
            String bizType = (String)this.getModel().getValue("biztype");
            if(LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)){
                return;
            }
        }
        // The unboxing cast needs isforward to hold a non-null Boolean; otherwise it throws before
        // either branch runs.
        boolean isForward = (boolean)getModel().getValue("isforward");
        if(isForward){
            // 远期天数必录
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"forwarddays"});
        } else {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"forwarddays"});
        }
    }

    /**
     * 初始化 业务联系人信息 电话号码
     *
     */
    private void initBizContactInfo() {
        // If no contactor is chosen, bizcontactinfo keeps its old phone, so clearing the contactor
        // does not clear the phone.
        DynamicObject bizContactor = (DynamicObject) this.getModel().getValue("bizcontactor");
        if (EmptyUtil.isNoEmpty(bizContactor)) {
            DynamicObject userInfo = BaseDataHelper.getUserInfo((Long) bizContactor.getPkValue());
            String phone = userInfo.getString("phone");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bizcontactinfo", phone);
        }
    }

    /**
     * 申请方式 带出字段 申请方办公地址 申请方所在国家
     */
    private void initApplyInfo(){
        // Called from afterCreateNewData, from the org case of propertyChanged and from
        // afterChangeMainOrg, so an org change may run it twice; an empty org leaves both fields
        // unchanged.
        DynamicObject applyer = (DynamicObject)this.getModel().getValue("org");
        logger.info("applyer======================="+applyer);
        if(EmptyUtil.isNoEmpty(applyer)){
            DynamicObject country = applyer.getDynamicObject("country");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"applycountry", country);
            String address = applyer.getString("contactaddress");
            logger.info("contactaddress======================="+address);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "applyaddress", address);
        }
    }
    /**
     * Nothing in this class removes a flag, so once a field has been changed by hand, automatic
     * refills skip it for as long as the page cache holds the entry.
     */
    private void setPageCache(String propName){
        this.getPageCache().put(propName, "true");
    }

    /**
     * 通过受益人类型设置 各国家相关字段
     */
    private void initBenefitCountry(){
        // benefitertype must be non-null, because a switch on a null String throws. Other types,
        // such as fbd_other, leave the country fields unchanged.
        String benefitType = (String)this.getModel().getValue("benefitertype");
        DynamicObject benefit = (DynamicObject)this.getModel().getValue("benefiter");
        switch (benefitType){
            case "bos_org":// 内部机构
                setCountrySideByOrg(benefit);
                break;
            case "bd_supplier":// 供应商
            case "bd_customer":// 客户
                setCountrySideByType(benefitType,benefit);
                break;
            default:
                break;
        }
    }

    /**
     * 内部机构 带出国家
     * @param benefiter 受益人信息
     */
    private void setCountrySideByOrg(DynamicObject benefiter){
        if(EmptyUtil.isNoEmpty(benefiter)){
            // Each of the three target fields is checked on its own. For example, if the user has
            // typed a benefitaddress, choosing another org still refills benefitcountry and
            // cargocountry, but the address is kept.
            DynamicObject orgInfo = TmcOrgDataHelper.getOrgById((Long) benefiter.getPkValue());
            if (isCanRefresh("benefitcountry")){
                setCountrySide(orgInfo,"benefitcountry");
            }
            if (isCanRefresh("benefitaddress")){
                setContactAddress(orgInfo,"benefitaddress");
            }
            if (isCanRefresh("cargocountry")){
                setCountrySide(orgInfo,"cargocountry");
            }
        }

    }

    /**
     * 客户、供应商 带出国家
     */
    private void setCountrySideByType(String benefiterType, DynamicObject benefiter){
        if(EmptyUtil.isNoEmpty(benefiter)){
            // Unlike the org branch, customers and suppliers fill only country and address;
            // cargocountry is not refilled from the partner record.
            DynamicObject info = BaseDataHelper.getInfoByBenefiterType(benefiterType,(Long) benefiter.getPkValue());
            if (isCanRefresh("benefitcountry")){
                setCountrySide(info,"benefitcountry");
            }
            if (isCanRefresh("benefitaddress")){
                setContactAddressByType(info,"benefitaddress");
            }
        }

    }

    /**
     * 根据cache取缓存值  判断是否可以刷新字段
     */
    private boolean isCanRefresh(String propName){
        // A field is refreshable unless its cache entry is exactly "true"; a missing entry (null)
        // also counts as refreshable.
        return !"true".equals(this.getPageCache().get(propName));
    }

    /**
     * 设置受益人类型 是否必填
     */
    private void initBenefiterType(){
        // Exactly one of benefiter and benefiterother is required at a time: the free-text field
        // for fbd_other, and the lookup for every other type, including a null type.
        String benefitType = (String)this.getModel().getValue("benefitertype");
        if("fbd_other".equals(benefitType)){
            // 受益人其他 必填，受益人基础资料 控制非必填
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"benefiterother"});
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"benefiter"});
        } else {
            // 受益人基础资料 必填，受益人其他 控制非必填
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"benefiter"});
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"benefiterother"});
        }
    }

    /**
     * 设置受益人其他
     */
    private void setBenefiterOther(){
        // Mirrors the chosen benefiter's name into benefiterother, or writes null when the lookup
        // is cleared, so the free-text field follows the lookup.
        DynamicObject benefiter = (DynamicObject)this.getModel().getValue("benefiter");
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"benefiterother", EmptyUtil.isNoEmpty(benefiter) ?benefiter.getString("name") :null);
    }

    /**
     * 基础资料带出所在国家
     * @param orgInfo 机构
     * @param field 字段
     */
    private void setCountrySide(DynamicObject orgInfo, String field){
        // The caller must pass a non-null record; the country is copied as a whole object, so the
        // field takes the record's own country reference.
        DynamicObject country = orgInfo.getDynamicObject("country");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), field, country);
    }

    /**
     * 发货国赋值 非手动修改
     */
    private void setCargoCountry(){
        // The benefitcountry value is copied into cargocountry, so after a manual benefitcountry
        // change cargocountry follows it, unless cargocountry itself has been changed by hand.
        DynamicObject benefitCountry = (DynamicObject)this.getModel().getValue("benefitcountry");
        // 非手动修改 重新赋值
        if (isCanRefresh("cargocountry")){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "cargocountry", benefitCountry);
        }
    }

    /**
     * 基础资料带出地址
     * @param orgInfo 机构
     * @param field 字段
     */
    private void setContactAddress(DynamicObject orgInfo, String field){
        String address = orgInfo.getString("contactaddress");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), field, address);
    }

    /**
     * 通过业务伙伴带值 地址字段
     * @param partnerInfo 业务伙伴
     * @param field 地址字段
     */
    private void setContactAddressByType(DynamicObject partnerInfo, String field){
        String address = partnerInfo.getString("bizpartner_address");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), field, address);
    }

    /**
     * 清空受益人相关信息
     */
    private void delBenefiterF7(){
        // Both beneficiary fields are cleared with plain setValue, while the dependent country and
        // address fields below are cleared only if not changed by hand.
        this.getModel().setValue("benefiter","");
        this.getModel().setValue("benefiterother","");
        if (isCanRefresh("benefitcountry")){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "benefitcountry", null);
        }
        if (isCanRefresh("benefitaddress")){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "benefitaddress", null);
        }
        if (isCanRefresh("cargocountry")){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "cargocountry", null);
        }
    }
    /**
     * 根据有效期设置交单期限及最后分批装运日期
     */
    private void setDealBillTerm(){
        // The whole update is skipped when validdate is cleared, so the old bounds and the
        // delivery-term dates stay in place.
        Date validDate = (Date)this.getModel().getValue("validdate");
        if(validDate != null){
            DateRangeEdit dealBillTerm = this.getControl("dealbillterm");
            // The delivery-term range and the last shipment date can't be later than the validity
            // date.
            dealBillTerm.setMaxDate(validDate);
            // 交单期限 设置起始日期 为 valid的前21天
            this.getModel().setValue("dealbilltermstart",DateUtils.getLastDay(validDate,21));
            // 交单期限 设置结束时间日期 为 valid
            this.getModel().setValue("dealbilltermend",validDate);

            // 设置最后分批装运日期 最大可选日期
            DateEdit lastDate = this.getControl("lastdate");
            // Shares the validdate ceiling with dealbillterm.
            lastDate.setMaxDate(validDate);
        }
    }

    private void initDealBillTerm(){
        // Same bounds as setDealBillTerm but without rewriting the delivery-term dates, so a saved
        // bill's stored range is kept when it is loaded.
        Date validDate = (Date)this.getModel().getValue("validdate");
        if(validDate != null){
            DateRangeEdit dealBillTerm = this.getControl("dealbillterm");
            dealBillTerm.setMaxDate(validDate);

            //设置最后分批装运日期 最大可选日期
            DateEdit lastDate = this.getControl("lastdate");
            lastDate.setMaxDate(validDate);
        }
    }

    private void setValidDateMin(){
        // Forms whose model has no tradechannel property get no lower bound at all.
        if(this.getModel().getProperty("tradechannel") != null){
            String tradeChannel = (String) this.getModel().getValue("tradechannel");
            // The online channel returns early, leaving validdate without a new minimum.
            if(EmptyUtil.isNoEmpty(tradeChannel) && TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)){
                return;
            }else{
                // Otherwise validdate can't be set earlier than the delivery-term end; with
                // setDealBillTerm this keeps the end date no later than validdate.
                Date endDate = (Date) this.getModel().getValue("dealbilltermend");
                if(endDate != null){
                    DateEdit validDate = this.getControl("validdate");
                    validDate.setMinDate(endDate);
                }
            }
        }

    }

    /**
     * 设置型号
     * @param index 行索引
     */
    private void setModelNum(int index){
        // Reads material from the given entry row; if it is empty, modelnum on that row keeps its
        // old value.
        DynamicObject material = (DynamicObject)this.getModel().getValue("material",index);
        if(EmptyUtil.isNoEmpty(material)){
            this.getModel().setValue("modelnum",material.getString("modelnum"),index);
        }
    }

    public void click(EventObject evt) {
        // Only events from a Control are handled; the control key chooses which bank list to show.
        if (evt.getSource() instanceof Control) {
            String key = ((Control)evt.getSource()).getKey();
            switch (key){
                case "noticebank":// 通知行
                    showOnlineBank(key);
                    break;
                case "reimbursingbank":// 偿付行 & 保兑行 & 议付行
                case "confirmingbank":
                case "negotiatingbank":
                    showF7Bank(key);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Overload with no extra filter, used by the reimbursing, confirming and negotiating bank
     * fields and by the notify bank outside the online channel.
     */
    private void showF7Bank(String key){
        showF7Bank(key,null);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is the field key set in showF7Bank's CloseCallBack, so one handler serves
        // all four bank fields.
        if (StringUtils.equals("noticebank", e.getActionId())
        || StringUtils.equals("reimbursingbank", e.getActionId())
        || StringUtils.equals("confirmingbank", e.getActionId())
        || StringUtils.equals("negotiatingbank", e.getActionId())) {
            // An empty or null return (list closed without a choice) leaves the field unchanged;
            // with several rows selected only the first is used.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if(EmptyUtil.isNoEmpty(rows)){
                ListSelectedRow selectedRow = rows.get(0);
                String name = selectedRow.getName();
                this.getModel().setValue(e.getActionId(), name);
                // 通知行带值
                if(StringUtils.equals("noticebank",e.getActionId())){
                    // For the notify bank only, the bank record is reloaded by primary key to fill
                    // bankcountry and bankaddress, each unless changed by hand.
                    Long selPkID = (Long) selectedRow.getPrimaryKeyValue();
                    DynamicObject beBankInfo = BaseDataHelper.getBeBankInfo(selPkID);
                    if (isCanRefresh("bankcountry")){
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bankcountry", beBankInfo.getDynamicObject("country"));
                    }
                    if(isCanRefresh("bankaddress")){
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bankaddress", beBankInfo.getString("address"));
                    }
                }

            }
        }
    }

    /**
     * Refreshes the applicant country and address from the new org.
     */
    public void afterChangeMainOrg(AfterChangeMainOrgEventArgs e) {
        initApplyInfo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the benefiter lookup is filtered; other F7 fields open unchanged.
        String property = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(property,"benefiter")){
            String benefitType = (String)this.getModel().getValue("benefitertype");
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // For the internal-org type, the lookup list is limited by fisbankroll and gets the
            // orgFuncId custom parameter; customer and supplier lookups are not filtered here.
            if (StringUtils.equals(benefitType,"bos_org")){
                // 内部机构受益人按组织职能过滤
                QFilter qFilter = new QFilter("fisbankroll","=","1");
                showParameter.setCustomParam("orgFuncId", "08");
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                qFilters.add(qFilter);
            }
        }
    }

    /**
     * Used only for noticebank: in the online channel an extra swift_code filter goes to the bank
     * list; when the model lacks tradechannel or the channel is other, the list opens unfiltered.
     */
    private void showOnlineBank(String key){
        // 如果通知行模式为 线上 则带出为swiftCode的 行信息
        if(EmptyUtil.isNoEmpty(this.getModel().getProperty("tradechannel")) && TradeChannelEnum.ONLINE.getValue().equals(this.getModel().getValue("tradechannel"))) {
            showF7Bank(key,new QFilter("swift_code","!=",""));
        } else {
            showF7Bank(key);
        }
    }
    /**
     * Opens the bd_bebank list; the boolean argument passed with it is FALSE.
     */
    private void showF7Bank(String key,QFilter qFilter){
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_bebank",Boolean.FALSE);
        // The field key is the callback action id, which is how closedCallBack knows which field
        // to fill.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        // The extra filter is appended to the list's filters only when one is given.
        if(EmptyUtil.isNoEmpty(qFilter)){
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        this.getView().showForm(showParameter);
    }
    //设置大小写
    private void setLowUpStr(){
        // Writes localized label text into lowstr and upperstr on every bind, replacing whatever
        // those fields held.
        this.getModel().setValue("lowstr", LcFormResourceEnum.LetterCreditBaseEdit_0.loadKDString());
        this.getModel().setValue("upperstr", LcFormResourceEnum.LetterCreditBaseEdit_1.loadKDString());
    }
}
