// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.common.feedetail;

import java.util.Arrays;
import java.util.EventObject;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * The fee tab of a business bill: its feedetail rows are loaded from the fee bills (cfm_feebill) raised on
 * the bill when it is shown; a subclass names the bill's amount and currency fields and may widen the fee
 * bills taken (addFeeBilIdQfilter) or build the rows itself (addRow, in the column order of feeColumns).
 */
public abstract class AbstractBizBillFeeTabEdit extends AbstractTmcBillEdit {
    private static final String FEE_ENTRY = "feedetail";
    private static final String FEEBILL_FIELDS = "id,billno,billstatus,org,feescheme,feetype,paydate,currency,amountrate,payamt,"
            + "feeacctbank,settlementtype,oppunittype,oppunit,oppunittext,oppacctbank,oppbebank,issettle,feesource,"
            + "description,entry.id,entry.producttype,entry.srcbillno,entry.srcbillid,entry.feedetailamt,entry.remark,"
            + "entry.srcstatus,entry.excrate";

    /** The bill's amount field the fees are charged on, and its caption. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The bill's currency field, and its caption. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadFeeDetail();
    }

    /** A fee row added by hand takes the bill's currency; the bill's amount must be there first. */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (!FEE_ENTRY.equals(e.getEntryProp().getName())) {
            return;
        }
        if (EmptyUtil.isEmpty(getModel().getValue(getBizBillFeeAmtFieldProp().getLeft()))) {
            getView().showTipNotification(ResManager.loadKDString("请先填写%s。", "AbstractBizBillFeeTabEdit_0", "tmc-fbp-formplugin",
                    getBizBillFeeAmtFieldProp().getRight()));
        }
        Object currency = getModel().getValue(getBizBillCurrencyFieldProp().getLeft());
        for (int i = 0; i < e.getRowDataEntities().length; i++) {
            getModel().setValue("feecurrency", currency, e.getRowDataEntities()[i].getRowIndex());
        }
    }

    /** Rebuilds the fee rows from the fee bills of this bill: linked ones, and audited ones entered by hand. */
    public void loadFeeDetail() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        boolean dataChanged = model.getDataChanged();
        model.beginInit();
        try {
            model.deleteEntryData(FEE_ENTRY);
            QFilter feeIdFilter = new QFilter("entry.srcbillid", "=", model.getValue("id"));
            addFeeBilIdQfilter(feeIdFilter);
            QFilter sourceFilter = new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue())
                    .or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and(new QFilter("feesource", "in",
                            Arrays.asList(FeeSourceEnum.HAND.getValue(), FeeSourceEnum.BIZPATCH.getValue(), FeeSourceEnum.BATCHINPUT.getValue()))));
            DynamicObjectCollection feeBills = QueryServiceHelper.query("cfm_feebill", FEEBILL_FIELDS,
                    new QFilter[] {feeIdFilter, sourceFilter}, "modifytime asc");
            if (EmptyUtil.isEmpty(feeBills)) {
                return;
            }
            TableValueSetter vs = feeColumns();
            for (DynamicObject feeBill : feeBills) {
                addRow(vs, feeBill);
            }
            model.batchCreateNewEntryRow(FEE_ENTRY, vs);
        } finally {
            model.endInit();
            model.setDataChanged(dataChanged);
        }
        getView().updateView(FEE_ENTRY);
    }

    /** The fee row's columns, in the order addRow gives the values. */
    protected TableValueSetter feeColumns() {
        return new TableValueSetter("loanbillno", "feeproducttype", "feescheme", "feetype", "feepaydate", "feecurrency",
                "feeamt", "feerate", "feesettletype", "feeacctbank", "feeoppunittype", "feeoppunit", "feeoppunittext",
                "feeoppacctbank", "feeoppbebank", "feeissettle", "feesource", "feeremark", "feebillnum", "feebillid",
                "feebillentryid", "feenumber", "excrate");
    }

    /** Widens the filter of the fee bills taken (joined with or); none by default. */
    public void addFeeBilIdQfilter(QFilter feeIdFilter) {
    }

    /** Whether the fee was raised on another bill, whose number the row then shows; none by default. */
    public boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill) {
        return false;
    }

    /** One fee row from a fee bill (a query row); the fee number shows once linked or audited. */
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        boolean numbered = EmptyUtil.isNoEmpty(feeBill.get("entry.srcstatus"))
                || BillStatusEnum.AUDIT.getValue().equals(feeBill.get("billstatus"));
        vs.addRow(new Object[] {isLoanOrCreditOrPresentFee(feeBill) ? feeBill.get("entry.srcbillno") : null,
                productTypeNumber(feeBill), feeBill.get("feescheme"), feeBill.get("feetype"), feeBill.get("paydate"),
                feeBill.get("currency"), feeBill.get("entry.feedetailamt"), feeBill.get("amountrate"),
                feeBill.get("settlementtype"), feeBill.get("feeacctbank"), feeBill.get("oppunittype"), feeBill.get("oppunit"),
                feeBill.get("oppunittext"), feeBill.get("oppacctbank"), feeBill.get("oppbebank"), feeBill.get("issettle"),
                feeBill.get("feesource"), feeBill.get("entry.remark"), feeBill.get("billno"), feeBill.get("id"),
                feeBill.get("entry.id"), numbered ? feeBill.get("billno") : null, feeBill.getBigDecimal("entry.excrate")});
    }

    private static String productTypeNumber(DynamicObject feeBill) {
        String productTypeId = String.valueOf(feeBill.get("entry.producttype"));
        for (ProductTypeEnum productType : ProductTypeEnum.values()) {
            if (productTypeId.equals(productType.getId())) {
                return productType.getValue();
            }
        }
        return "";
    }
}
