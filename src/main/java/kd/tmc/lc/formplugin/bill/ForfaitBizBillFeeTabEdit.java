/*
 * Keeps the forfaiting bill's totalfeeamount equal to the sum of the feeamt values in the
 * feedetail grid. The sum is recomputed after an edit to fee rate, fee amount, fee scheme or
 * buyout amount, and after rows are deleted from the fee grid. Fee amount and currency map to the
 * buyout amount and buyout currency fields.
 */
package kd.tmc.lc.formplugin.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

public class ForfaitBizBillFeeTabEdit extends AbstractBizBillFeeTabEdit {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The super call runs first, so its handling of these fields is done before the total is
        // summed.
        switch (name) {
            case "feerate":
                calHeadFeeTotalAmtChg();
                break;
            case "feeamt":
                calHeadFeeTotalAmtChg();
                break;
            case "feescheme":
                calHeadFeeTotalAmtChg();
                break;
            case "buyoutamount":
                calHeadFeeTotalAmtChg();
                break;
        }
    }

    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp(){
        return Pair.of("buyoutamount", ResManager.loadKDString("融资买断金额", "ForfaitBizBillFeeTabEdit_01", "tmc-lc-formplugin"));
    }

    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp(){
        return Pair.of("buyoutcurrency",ResManager.loadKDString("融资买断币种", "ForfaitBizBillFeeTabEdit_02", "tmc-lc-formplugin"));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // Only deletions from the fee grid change the total; deletions from other entries are
        // ignored.
        if("feedetail".equals(name)){
            calHeadFeeTotalAmtChg();
        }
    }

    /** *
     * 行费用汇总触发主界面总费用变化
     */
    private void calHeadFeeTotalAmtChg() {
        // Walks every current fee row, adding feeamt to a running total that starts at zero. An
        // empty grid gives zero. For example, rows of 100 and 50.5 give a total of 150.5.
        DynamicObjectCollection feeEntrys = this.getModel().getEntryEntity("feedetail");
        BigDecimal feeTotAmt = feeEntrys.stream().map(feeEntry -> {
            return feeEntry.getBigDecimal("feeamt");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("totalfeeamount", feeTotAmt);
    }
}
