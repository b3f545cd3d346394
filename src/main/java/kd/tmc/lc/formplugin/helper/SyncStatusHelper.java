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
 * 同步交易记录后，按同步界面的条件（起止日期、银行类别、开证人、信用证号）取银行返回的交易记录，
 * 把其中的银行交易状态和银行返回信息同步到对应单据（单据编号 = 交易记录的 lcbillno）
 */
public class SyncStatusHelper {

    /**
     * @param model  同步界面的数据
     * @param formId lc_arrsynctrans：到单记录同步到到单处理单；其他：开证记录同步到开证申请单
     */
    public static void syncStatus(IDataModel model, String formId) {
        boolean isArrival = "lc_arrsynctrans".equals(formId);
        String resultEntity = isArrival ? "lc_arronlineresult" : "lc_onlineresult";
        String billEntity = isArrival ? "lc_arrival" : "lc_lettercredit";

        Date startDate = (Date) model.getValue("startdate");
        Calendar endDate = Calendar.getInstance();
        endDate.setTime((Date) model.getValue("enddate"));
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("bizdate", ">=", startDate));
        qFilters.add(new QFilter("bizdate", "<", endDate.getTime()));
        qFilters.add(new QFilter("org", "=", ((DynamicObject) model.getValue("org")).getPkValue()));
        qFilters.add(new QFilter("bank.bank_cate", "=", ((DynamicObject) model.getValue("banktype")).getPkValue()));
        Object creditNo = model.getValue("creditno");
        if (EmptyUtil.isNoEmpty(creditNo)) {
            qFilters.add(new QFilter("creditno", "=", creditNo));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject result : QueryServiceHelper.query(resultEntity, "lcbillno,bebankstatus,returnmsg",
                qFilters.toArray(new QFilter[0]), "bizdate")) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billEntity, "id,opetype,bebankstatus,returnmsg",
                    new QFilter[]{new QFilter("billno", "=", result.getString("lcbillno"))});
            if (bill == null) {
                continue;
            }
            // 承兑的到单，状态在承兑的银行状态字段上
            boolean isAccept = isArrival && ArrivalWayEnum.ACCEPT.getValue().equals(bill.getString("opetype"));
            bill.set(isAccept ? "acceptbebankstatus" : "bebankstatus", result.getString("bebankstatus"));
            bill.set(isAccept ? "acceptreturnmsg" : "returnmsg", result.getString("returnmsg"));
            bills.add(bill);
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }
}
