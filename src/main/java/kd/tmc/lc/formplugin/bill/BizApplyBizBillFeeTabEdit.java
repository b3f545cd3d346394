/*
 * Adapts the fee-detail tab for the business application bill. It maps fee amount and currency to
 * the bill's amount and currency fields, clears the fee rows whenever the business type changes,
 * and never reloads fee rows from fee bills.
 */
package kd.tmc.lc.formplugin.bill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 业务申请单费用明细界面插件
 */
public class BizApplyBizBillFeeTabEdit extends AbstractBizBillFeeTabEdit {

    private static Log logger = LogFactory.getLog(BizApplyBizBillFeeTabEdit.class);


    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp(){
        return Pair.of("currency",ResManager.loadKDString("币种", "BizApplyBizBillFeeTabEdit_0", "tmc-lc-formplugin"));
    }

    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp(){
        return Pair.of("amount",ResManager.loadKDString("金额", "BizApplyBizBillFeeTabEdit_1", "tmc-lc-formplugin"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case "biztype":
                // Fee rows made under the old business type are dropped, so none of them remain
                // after the change.
                getModel().deleteEntryData("feedetail");
                break;
        }
    }

    @Override
    public void loadFeeDetail() {
        // An empty override: the fee rows come only from the bill's own saved data.
        logger.info("业务申请单已经存数据库,不从费用明细单据中加载(覆盖此方法,空实现)");
    }
}
