/*
 * Connects the arrival bill to the shared fee-detail tab. It names the arrival amount and arrival
 * currency fields as the bill fields for fee amount and currency. It skips the fee-bill reload
 * when the form shows the arrival history entity. It fills each grid row from one fee bill: values
 * go into a TableValueSetter by position, then the fee number and exchange rate are set on the row
 * just added.
 */
package kd.tmc.lc.formplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

public class ArrivaBizBillFeeTabEdit extends AbstractBizBillFeeTabEdit {
    private static Log logger = LogFactory.getLog(ArrivaBizBillFeeTabEdit.class);

    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp(){
        return Pair.of("arrivalamount",ResManager.loadKDString("到单金额", "ArrivaBizBillFeeTabEdit_01", "tmc-lc-formplugin"));
    }

    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp(){
        return Pair.of("arrivalcurrency",ResManager.loadKDString("到单币种", "ArrivaBizBillFeeTabEdit_02", "tmc-lc-formplugin"));
    }

    @Override
    public void loadFeeDetail() {
        String entityName = this.getModel().getDataEntityType().getName();
        // The history entity already holds its fee rows in its own saved data, so a reload from
        // fee bills would overwrite them. Every other entity uses the inherited load.
        if("lc_arrival_h".equals(entityName)){
            logger.info("到单处理历史已经存数据库,不从费用明细单据中加载(覆盖此方法,空实现)");
        }
        else {
            super.loadFeeDetail();
        }
    }

    @Override
    public void addRow(TableValueSetter vs, DynamicObject feeBill){
        Object feeScheme, feeType, feePayDate;
        Object feeCur, feeAmt, excRate, feeSettle, feeBank, oppType, oppUnit,
                oppUnitText, oppBank, oppBEBank, tollOff, feeSource, feeRemark, billNo, baseFeeId;
        Object srcBillNo, feeProductId, id;
        // The source bill number is filled only when the inherited isLoanOrCreditOrPresentFee
        // check accepts the fee bill. Otherwise it is null.
        srcBillNo = this.isLoanOrCreditOrPresentFee(feeBill) ? feeBill.get("entry.srcbillno") : null;
        feeProductId = this.getFeeProductTypeNum(feeBill); // 产品类型
        feeScheme = feeBill.get("feescheme"); // 费用条款
        feeType = feeBill.get("feetype"); // 费用类型
        feePayDate = feeBill.get("paydate");
        feeCur = feeBill.get("currency"); // 币种
        feeAmt = feeBill.get("entry.feedetailamt"); // 费用金额
        excRate = feeBill.get("amountrate"); // 汇率

        feeSettle = feeBill.get("settlementtype");
        feeBank = feeBill.get("feeacctbank"); // 支付账户
        oppType = feeBill.get("oppunittype");
        oppUnit = feeBill.get("oppunit"); // 对方单位
        oppUnitText = feeBill.get("oppunittext"); // 对方单位
        oppBank = feeBill.get("oppacctbank"); // 对方账号
        oppBEBank = feeBill.get("oppbebank");
        tollOff = feeBill.get("issettle"); // 是否销账
        feeSource = feeBill.get("feesource");
        feeRemark = feeBill.get("entry.remark"); // 费用备注
        billNo = feeBill.get("billno");
        baseFeeId = feeBill.get("id");
        // The entry id is carried only when the entry has a source status; otherwise this column
        // stays null.
        id = EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus")) ? feeBill.get("entry.id") : null;
        // The values are positional, so their order must match the columns the setter was built
        // with. Adding or removing one value shifts every later field into the wrong column.
        vs.addRow(new Object[]{srcBillNo, feeProductId, feeScheme, feeType, feePayDate, feeCur, feeAmt, excRate, feeSettle, feeBank, oppType, oppUnit, oppUnitText, oppBank, oppBEBank, tollOff, feeSource, feeRemark, billNo, baseFeeId, id});
        // The fee number is the fee bill number when the entry has a source status. Without one,
        // the bill number is used only if the fee bill is audited and this form's arrival status
        // is confirmed; otherwise it is null. vs.getCount() - 1 points at the row added just
        // above.
        vs.set("feenumber", EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus")) ? feeBill.get("billno") : (BillStatusEnum.AUDIT.getValue().equals(feeBill.get("billstatus")) && ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue().equals(this.getModel().getValue("arrivalstatus")) ? feeBill.get("billno") : null), vs.getCount() - 1);
        // Takes excrate from the fee entry's own rate, not from the header amountrate placed in
        // the positional array.
        vs.set("excrate", feeBill.getBigDecimal("entry.excrate"), vs.getCount() - 1);
    }

    private String getFeeProductTypeNum(DynamicObject feeBill) {
        // The product type id is compared with each enum id as a string, and the first match's
        // value is returned. If nothing matches, the result is an empty string.
        String feeProductTypeId = String.valueOf(feeBill.get("entry.producttype"));
        for (ProductTypeEnum productTypeEnum : ProductTypeEnum.values()) {
            if (feeProductTypeId.equals(productTypeEnum.getId())) {
                return productTypeEnum.getValue();
            }
        }

        return "";
    }

}
