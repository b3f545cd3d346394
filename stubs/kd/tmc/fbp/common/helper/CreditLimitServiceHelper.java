// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The credit-limit service. A business bill's use of a credit limit is a record of CREDIT_USE: the bill
 * (bizentity, bizbillid), the share of the bill that takes up credit (creditratio, percent) and the credit
 * taken up (bizcreditamount).
 */
public final class CreditLimitServiceHelper {
    public static final String CREDIT_USE = "cfm_credituse";

    private CreditLimitServiceHelper() {
    }

    /** The credit-use record of a business bill, or null when the bill has taken up no credit. */
    public static DynamicObject getCreditUseBill(Long bizBillId, String bizEntity) {
        QFilter filter = new QFilter("bizbillid", "=", bizBillId);
        filter.and("bizentity", "=", bizEntity);
        return BusinessDataServiceHelper.loadSingle(CREDIT_USE, "creditratio,bizcreditamount", filter.toArray());
    }

    /**
     * The bill takes up amount of its credit limit again (an earlier return of it is cancelled): its credit-use
     * record grows by amount, or is made when the bill has none.
     */
    public static void cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean flag, BigDecimal amount, Long bizBillId) {
        String bizEntity = bill.getDataEntityType().getName();
        DynamicObject creditUse = getCreditUseBill(bizBillId, bizEntity);
        if (creditUse == null) {
            creditUse = DataStore.newObject(CREDIT_USE);
            creditUse.set("bizentity", bizEntity);
            creditUse.set("bizbillid", bizBillId);
            creditUse.set("creditlimit", bill.get("creditlimit"));
            creditUse.set("bizcreditamount", BigDecimal.ZERO);
        }
        BigDecimal used = creditUse.getBigDecimal("bizcreditamount");
        creditUse.set("bizcreditamount", (used == null ? BigDecimal.ZERO : used).add(amount));
        SaveServiceHelper.save(new DynamicObject[] {creditUse});
    }
}
