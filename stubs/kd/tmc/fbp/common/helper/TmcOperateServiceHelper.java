// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

/**
 * Runs an operation on stored records, as a list or a bill would (DataStore.operate): submit / audit / unaudit set billstatus,
 * delete removes; any other key (its server side, e.g. a bank's, is not part of this project) succeeds and
 * changes no data. Every operation run is kept in order, for a caller to read back.
 */
public final class TmcOperateServiceHelper {
    private static final List<Object[]> EXECUTED = new ArrayList<>();

    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        EXECUTED.add(new Object[] {operateKey, entity, ids, option});
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject bill = DataStore.load(entity, id);
            if (bill == null) {
                continue;
            }
            DataStore.operate(operateKey, bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** The operations run so far: {operate key, entity, ids, option}. */
    public static List<Object[]> getExecuted() {
        return EXECUTED;
    }
}
