/*
 * Copies bank results onto arrival bills in one pass. It queries lc_arronlineresult rows for the
 * form's date range, org and bank category and loads the matching lc_arrival for each. It writes
 * status and message to either the plain or the acceptance fields and saves all changed bills in
 * one call at the end. Nothing is saved when no bill matches.
 */
package kd.tmc.lc.formplugin.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;

/**
 * 同步交易记录后，按同步界面的条件（起止日期、银行类别、开证人）取银行返回的到单记录，
 * 把其中的银行交易状态和银行返回信息同步到对应到单（单据编号 = 交易记录的 lcbillno；填了信用证号时只同步该信用证的到单）
 */
public class SyncStatusHelper {

    /**
     * @param model  同步界面的数据
     * @param formId 同步界面（lc_arrsynctrans）
     */
    public static void syncStatus(IDataModel model, String formId) {
        Date startDate = (Date) model.getValue("startdate");
        Calendar endDate = Calendar.getInstance();
        // The end date moves to the next day and is compared with "<", so results on the end day
        // count whatever their time.
        endDate.setTime((Date) model.getValue("enddate"));
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("bizdate", ">=", startDate));
        qFilters.add(new QFilter("bizdate", "<", endDate.getTime()));
        // org and banktype are cast and dereferenced directly, so both must be filled on the sync
        // form before this is called.
        qFilters.add(new QFilter("org", "=", ((DynamicObject) model.getValue("org")).getPkValue()));
        qFilters.add(new QFilter("bank.bank_cate", "=", ((DynamicObject) model.getValue("banktype")).getPkValue()));
        // An empty credit number adds no letter condition; a filled one narrows each bill lookup,
        // so results for other letters find no bill and are skipped.
        Object creditNo = model.getValue("creditno");
        List<DynamicObject> bills = new ArrayList<>();
        // Results are read in bizdate order.
        for (DynamicObject result : QueryServiceHelper.query("lc_arronlineresult", "lcbillno,bebankstatus,returnmsg",
                qFilters.toArray(new QFilter[0]), "bizdate")) {
            QFilter billFilter = new QFilter("billno", "=", result.getString("lcbillno"));
            if (EmptyUtil.isNoEmpty(creditNo)) {
                billFilter.and(new QFilter("lettercredit.creditno", "=", creditNo));
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("lc_arrival",
                    "id,opetype,bebankstatus,returnmsg,acceptbebankstatus,acceptreturnmsg", billFilter.toArray());
            if (bill == null) {
                continue;
            }
            // 承兑的到单，状态在承兑的银行状态字段上
            boolean isAccept = ArrivalWayEnum.ACCEPT.getValue().equals(bill.getString("opetype"));
            bill.set(isAccept ? "acceptbebankstatus" : "bebankstatus", result.getString("bebankstatus"));
            bill.set(isAccept ? "acceptreturnmsg" : "returnmsg", result.getString("returnmsg"));
            bills.add(bill);
        }
        if (!bills.isEmpty()) {
            // One batch save covers all updated bills.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }
}
