/*
 * Connects the document presentation bill to the shared fee-detail tab. It names the presentation
 * amount and currency fields, skips the fee-bill reload on the arrival history entity, and adds
 * fees raised on audited forfaiting bills that reference this bill. Each grid row is built from
 * one fee bill: values go into a TableValueSetter by position, then the fee number and exchange
 * rate are set on that row. Only fee entries of the forfaiting product type get a source bill
 * number.
 */
package kd.tmc.lc.formplugin.bill;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

public class PresentBizBillFeeTabEdit extends AbstractBizBillFeeTabEdit {

    private static Log logger = LogFactory.getLog(PresentBizBillFeeTabEdit.class);

    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp(){
        return Pair.of("arrivalamount",ResManager.loadKDString("交单金额", "PresentBizBillFeeTabEdit_01", "tmc-lc-formplugin"));
    }

    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp(){
        return Pair.of("arrivalcurrency",ResManager.loadKDString("交单币种", "PresentBizBillFeeTabEdit_02", "tmc-lc-formplugin"));
    }

    @Override
    public void loadFeeDetail() {
        String entityName = this.getModel().getDataEntityType().getName();
        // For the history entity, fee rows come from its own saved data, so a reload from fee
        // bills would overwrite them. Other entities use the inherited load.
        if("lc_arrival_h".equals(entityName)){
            logger.info("交单处理历史已经存数据库,不从费用明细单据中加载(覆盖此方法,空实现)");
        }
        else {
            super.loadFeeDetail();
        }
    }

    @Override
    public void addFeeBilIdQfilter(QFilter feeIdFilter) {
        // A forfaiting bill qualifies when its arrivalno field holds this bill's id and it is
        // audited.
        QFilter forfaitQfilter = new QFilter("arrivalno", "=", this.getModel().getValue("id"));
        forfaitQfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection forfaitBills = QueryServiceHelper.query("lc_forfaiting",
                "id", forfaitQfilter.toArray());
        // If no forfaiting bill qualifies, the filter is left unchanged. Otherwise it is widened
        // with OR, so fee entries sourced from those forfaiting bills are loaded too.
        if (EmptyUtil.isNoEmpty(forfaitBills)){
            List<Long> forfaitIds = forfaitBills.stream().map(forfaitBill -> {
                return forfaitBill.getLong("id");
            }).collect(Collectors.toList());
            feeIdFilter.or("entry.srcbillid", "in", forfaitIds);
        }
    }

    @Override
    public boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill) {
        String feeProductTypId = String.valueOf(feeBill.get("entry.producttype"));
        // Returns true only for fee entries of the LC forfaiting product type. The type id is
        // turned into a string before the comparison.
        return ProductTypeEnum.LC_FORFAIT.getId().equals(feeProductTypId);
    }

    @Override
    public void addRow(TableValueSetter vs, DynamicObject feeBill){
        Object feeScheme, feeType, feePayDate;
        Object feeCur, feeAmt, excRate, feeSettle, feeBank, oppType, oppUnit,
                oppUnitText, oppBank, oppBEBank, tollOff, feeSource, feeRemark, billNo, baseFeeId;
        Object srcBillNo, feeProductId, id;
        // Uses the forfaiting check above, so only forfaiting-sourced fee entries show their
        // source bill number; for all others it is null.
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
        // is null.
        id = EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus")) ? feeBill.get("entry.id") : null;
        // Values are positional and must match the setter's column order. Moving one value shifts
        // every later field into the wrong column.
        vs.addRow(new Object[]{srcBillNo, feeProductId, feeScheme, feeType, feePayDate, feeCur, feeAmt, excRate, feeSettle, feeBank, oppType, oppUnit, oppUnitText, oppBank, oppBEBank, tollOff, feeSource, feeRemark, billNo, baseFeeId, id});
        // The fee number is the bill number when the entry has a source status. Otherwise it is
        // the bill number only if the fee bill is audited and this form's arrival status is
        // confirmed; in all other cases it is null. vs.getCount() - 1 points at the row just
        // added.
        vs.set("feenumber", EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus")) ? feeBill.get("billno") : (BillStatusEnum.AUDIT.getValue().equals(feeBill.get("billstatus")) && ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue().equals(this.getModel().getValue("arrivalstatus")) ? feeBill.get("billno") : null), vs.getCount() - 1);
        // Replaces the rate with the fee entry's own excrate rather than the header amountrate
        // placed in the array.
        vs.set("excrate", feeBill.getBigDecimal("entry.excrate"), vs.getCount() - 1);
    }

    private String getFeeProductTypeNum(DynamicObject feeBill) {
        // The product type id is compared with each enum id as a string, and the first match's
        // value is returned. If none matches, the result is an empty string.
        String feeProductTypeId = String.valueOf(feeBill.get("entry.producttype"));
        for (ProductTypeEnum productTypeEnum : ProductTypeEnum.values()) {
            if (feeProductTypeId.equals(productTypeEnum.getId())) {
                return productTypeEnum.getValue();
            }
        }

        return "";
    }

}
