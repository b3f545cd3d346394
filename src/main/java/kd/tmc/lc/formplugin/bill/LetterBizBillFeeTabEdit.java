/*
 * Adapts the shared fee-detail tab to the letter of credit bill. It names the credit amount and
 * currency fields and widens the fee-bill query to fees raised on this credit's arrival bills. It
 * also protects fee rows in the credit-change history view, which is recognised by the
 * OP_HISTORY_KEY custom parameter. In that view, a row whose fee bill still exists in cfm_feebill
 * is locked after data binding, and a delete that includes such a row is refused.
 */
package kd.tmc.lc.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.property.LetterCreditProp;

import org.apache.commons.lang3.tuple.Pair;

public class LetterBizBillFeeTabEdit extends AbstractBizBillFeeTabEdit {

    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp(){
        return Pair.of("amount",ResManager.loadKDString("信用证金额", "LetterBizBillFeeTabEdit_01", "tmc-lc-formplugin"));
    }

    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp(){
        return Pair.of("currency",ResManager.loadKDString("信用证币种", "LetterBizBillFeeTabEdit_02", "tmc-lc-formplugin"));
    }

    @Override
    public void addFeeBilIdQfilter(QFilter feeIdFilter) {
        // An arrival bill qualifies only if it points at this credit through lettercredit, is
        // audited, and has the confirmed or paid arrival status.
        QFilter arrivalQfilter = new QFilter("lettercredit", "=", this.getModel().getValue("id"));
        arrivalQfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        arrivalQfilter.and("arrivalstatus", "in",
                Arrays.asList(ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue(),ArrivalStatusEnum.ARRIVAL_PAY.getValue()));
        DynamicObjectCollection arrivalBils = QueryServiceHelper.query("lc_arrival",
                "id", arrivalQfilter.toArray());
        // If no arrival bill qualifies, the filter is left as it was. Otherwise it is widened with
        // OR, so fee entries whose source bill is one of these arrivals are loaded as well.
        if (EmptyUtil.isNoEmpty(arrivalBils)){
            List<Long> arrivalBillIds = arrivalBils.stream().map(arrivalBill -> {
                return arrivalBill.getLong("id");
            }).collect(Collectors.toList());
            feeIdFilter.or("entry.srcbillid", "in", arrivalBillIds);
        }
    }

    @Override
    public boolean isLoanOrCreditOrPresentFee(DynamicObject feeBill) {
        String feeProductTypId = String.valueOf(feeBill.get("entry.producttype"));
        // Returns true only for fee entries of the LC arrival product type. The entry's type id is
        // turned into a string before the comparison.
        return ProductTypeEnum.LC_ARRIVAL.getId().equals(feeProductTypId);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        //回显改证历史时，锁定费用数据
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(LetterCreditProp.OP_HISTORY_KEY)) {
            // Runs after super.afterBindData, so the fee grid already holds its bound rows when it
            // is scanned.
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("feedetail");
            List<Integer> rows = new ArrayList<>(entrys.size());
            for (int i = 0; i < entrys.size(); ++i) {
                // Each row costs one existence query against cfm_feebill. The collected indices
                // are zero-based grid positions.
                if(isExistFeeBill(entrys.get(i).getLong("feebillid"))){
                    rows.add(i);
                }
            }
            // When no row matched, an empty index array is passed to the lock.
            lockRowByIndex(rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rows = e.getRowIndexs();
        EntryProp entryProp = e.getEntryProp();
        // Rows are checked only for deletions from the fee grid, in the history view, with at
        // least one row selected.
        if("feedetail".equals(entryProp.getName()) && rows.length>0 && this.getView().getFormShowParameter().getCustomParams().containsKey(LetterCreditProp.OP_HISTORY_KEY)){
            for(int row:rows){
                DynamicObject rowInfo=this.getModel().getEntryRowEntity("feedetail", row);
                if(isExistFeeBill(rowInfo.getLong("feebillid"))){
                    // The message shows a one-based row number. The first protected row cancels
                    // the whole deletion, so none of the selected rows is removed.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第【%d】行是改证时历史的费用明细不能删除，请重新选择数据!","LetterBizBillFeeTabEdit_03", "tmc-lc-formplugin"), row+1));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /** *
     * 费用明细是否存在
     */
    private boolean isExistFeeBill(Long feeBillId){
        // Asks the data service whether a cfm_feebill record with this id exists.
        return TmcDataServiceHelper.exists(feeBillId, "cfm_feebill");
    }

    /***
     * 锁定某些行
     */
    private void lockRowByIndex(int... rowIndexs)
    {
        EntryGrid grid = this.getControl("feedetail");
        // Locks the given feedetail grid rows, so their values cannot be edited in the history
        // view.
        grid.setRowLock(true, rowIndexs);
    }



}
