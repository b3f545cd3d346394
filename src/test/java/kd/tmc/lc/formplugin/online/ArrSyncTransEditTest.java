/*
 * Drives the arrival sync form through its required-field checks, then checks which arrival bills
 * take their status from the online results created here. The first test walks a fixed sequence:
 * each failed synctrans run must add exactly one new message equal to tips[i] before steps[i]
 * fills the next field, so the two arrays must stay aligned and in the same order. The second test
 * shows that a credit number narrows the sync to the arrivals of that letter.
 */
package kd.tmc.lc.formplugin.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.lc.common.helper.OnlineServiceHelper;
import kd.tmc.lc.formplugin.Forms;

public class ArrSyncTransEditTest {
    /**
     * One day in milliseconds, used to build dates one day either side of the sync day.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void checksInOrderThenSyncsTheDaysArrivalRecords() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-SYNC");
        DynamicObject ccb = Forms.record("bd_bankcgsetting", "id", OnlineServiceHelper.CCB_BANKTYPE, "number", "CCB");
        DynamicObject bank = Forms.record("bd_bebank", "bank_cate", ccb);
        Date day = new Date(1772409600000L);
        DynamicObject accept = Forms.record("lc_arrival", "billno", "ARR-SYNC-1", "opetype", "accept", "acceptbebankstatus", "NC");
        DynamicObject payment = Forms.record("lc_arrival", "billno", "ARR-SYNC-2", "opetype", "payment", "bebankstatus", "BP");
        // The result for ARR-SYNC-1 falls on the sync day, so its status and message should reach
        // the accept-side fields of that arrival.
        Forms.record("lc_arronlineresult", "lcbillno", "ARR-SYNC-1", "org", org, "bank", bank, "bizdate", day,
                "bebankstatus", "TS", "returnmsg", "accepted");
        // Dated one day later, this result lies outside the final range, where start and end both
        // equal day, so the payment arrival keeps BP.
        Forms.record("lc_arronlineresult", "lcbillno", "ARR-SYNC-2", "org", org, "bank", bank,
                "bizdate", new Date(day.getTime() + DAY), "bebankstatus", "TF");

        FormView view = Forms.open("lc_arrsynctrans");
        IDataModel model = view.getModel();
        // Each step clears exactly one failure: the first end date sits one day before the start
        // to trigger the order check, the second sits one day after to pass it, and once the CCB
        // bank type is chosen the end date is set back to day because that type needs equal dates.
        Object[][] steps = {{"startdate", day}, {"enddate", new Date(day.getTime() - DAY)}, {"enddate", new Date(day.getTime() + DAY)},
            {"banktype", ccb}, {"enddate", day}, {"org", org}};
        String[] tips = {"开始日期不能为空。", "结束日期不能为空。", "开始日期必须小于等于结束日期。", "银行类别不能为空。",
            "银行类别为建设银行时，开始日期与截止日期必须相等。", "开证人不能为空。"};
        for (int i = 0; i < tips.length; i++) {
            assertFalse(view.invokeOperation("synctrans").isSuccess());
            assertEquals(tips[i], view.getMessages().get(i));
            model.setValue((String) steps[i][0], steps[i][1]);
        }
        assertTrue(view.invokeOperation("synctrans").isSuccess());
        assertEquals("TS", DataStore.find("lc_arrival", accept.getPkValue()).getString("acceptbebankstatus"));
        assertEquals("accepted", DataStore.find("lc_arrival", accept.getPkValue()).getString("acceptreturnmsg"));
        // Unchanged because its result's bizdate is outside the synced day.
        assertEquals("BP", DataStore.find("lc_arrival", payment.getPkValue()).getString("bebankstatus"));
    }

    @Test
    public void aCreditNumberSyncsOnlyTheArrivalsOfThatLetter() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-SYNC-CN");
        DynamicObject bankType = Forms.record("bd_bankcgsetting", "number", "BOC");
        Date day = new Date(1772409600000L);
        DynamicObject[] arrivals = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            arrivals[i] = Forms.record("lc_arrival", "billno", "ARR-CN-" + i, "opetype", "payment", "bebankstatus", "NC",
                    "lettercredit", Forms.record("lc_lettercredit", "creditno", "CN-SYNC-" + i));
            Forms.record("lc_arronlineresult", "lcbillno", "ARR-CN-" + i, "org", org,
                    "bank", Forms.record("bd_bebank", "bank_cate", bankType), "bizdate", day, "bebankstatus", "TS");
        }
        FormView view = Forms.open("lc_arrsynctrans");
        // Both arrivals have a result on the same day at the same non-CCB bank type, so only the
        // creditno filter decides which one is synced.
        Object[] values = {"startdate", day, "enddate", day, "banktype", bankType, "org", org, "creditno", "CN-SYNC-1"};
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue((String) values[i], values[i + 1]);
        }
        assertTrue(view.invokeOperation("synctrans").isSuccess());
        // ARR-CN-0 belongs to letter CN-SYNC-0, so the filter leaves it at NC.
        assertEquals("NC", DataStore.find("lc_arrival", arrivals[0].getPkValue()).getString("bebankstatus"));
        assertEquals("TS", DataStore.find("lc_arrival", arrivals[1].getPkValue()).getString("bebankstatus"));
    }
}
