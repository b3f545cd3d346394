/*
 * Handles the online-channel fields of the arrival bill edit form. At data binding and whenever
 * tradechannel changes, it makes either arrivalbank or endpaydate required. Both pay account
 * pickers are limited to accounts of the selected org at the selected arrival bank, and both of
 * those must be chosen first. The trancode field is checked as numeric before it posts back.
 */
package kd.tmc.lc.formplugin.arrival;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * @description 到单单据编辑插件 银企直联属性相关的判断初始化
 */
public class ArrivalBillOnlineEdit  extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the F7 listener on both pay account controls, so beforeF7Select
     * runs for each of them.
     */
    @Override
    public void registerListener(EventObject e) {
        //付款方基础资料
        BasedataEdit payAcct = this.getControl("payaccno");
        payAcct.addBeforeF7SelectListener(this);
        BasedataEdit payAcct2 = this.getControl("payaccno2");
        payAcct2.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        this.setMustInputByChannel();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field) {
            case "tradechannel":
                //交易通道确认切换必填字段
                this.setMustInputByChannel();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String field = event.getProperty().getName();
        ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
        switch (field) {
            case "payaccno":
            case "payaccno2":
                //开证人
                DynamicObject org = (DynamicObject)getModel().getValue("org");
                if (EmptyUtil.isEmpty(org)) {
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择开证人。", "ArrivalBillOnlineEdit_1", "tmc-lc-formplugin", new Object[0]));
                    return;
                }
                //到单银行
                DynamicObject arrBank = (DynamicObject) getModel().getValue("arrivalbank");
                if (EmptyUtil.isEmpty(arrBank)) {
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择到单银行。", "ArrivalBillOnlineEdit_2", "tmc-lc-formplugin", new Object[0]));
                    return;
                }
                QFilter qFilter = new QFilter("company", "=", org.getPkValue());
                qFilter.and(new QFilter("bank", "=", arrBank.getPkValue()));
                qFilters.add(qFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String field = e.getKey();
        switch (field) {
            case "trancode":
                // Delegates the numeric check for trancode to OnlineServiceHelper with this event
                // and view.
                OnlineServiceHelper.validateIsNumeric(e, this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of the two fields is required at a time: online makes arrivalbank required and
     * endpaydate optional, and any other channel reverses that.
     */
    private void setMustInputByChannel() {
        boolean isOnline = TradeChannelEnum.isOnline((String) this.getModel().getValue("tradechannel"));
        TmcViewInputHelper.registerMustInput(this.getView(), isOnline, new String[] { "arrivalbank" });
        TmcViewInputHelper.registerMustInput(this.getView(), !isOnline, new String[] { "endpaydate" });
    }
}
