/*
 * Checks the expiry-warning home form. It lists bills of a chosen direction whose date of the
 * chosen warning type falls in the chosen period, opens them from the grid, and sends warning
 * messages to their contacts. Setup empties DataStore and the sent-message log before each test,
 * so list contents and message indexes start from nothing. billNos reads the bill numbers from the
 * "entrys" rows in display order.
 */
package kd.tmc.lc.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.formplugin.Forms;

public class AppHomeExpireWarnPluginTest {
    private DynamicObject org;
    private DynamicObject user;
    private Date today;

    @Before
    public void storeOrgAndUser() {
        DataStore.clear();
        MessageCenterServiceHelper.getSentMessages().clear();
        org = Forms.record("bos_org", "name", "Org");
        user = Forms.record("bos_user", "id", 7L, "name", "Contact");
        today = DateUtils.getCurrentDate();
    }

    private static List<String> billNos(FormView view) {
        return view.getModel().getEntryEntity("entrys").stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    public void lettersDueThisMonthAreListedOpenedAndNotified() {
        // KZ-2 is closed and drops out; KZ-3 has no contact but is still listed, so listing does
        // not depend on the contact field.
        DynamicObject due = Forms.record("lc_lettercredit", "billno", "KZ-1", "org", org, "bizcontactor", user,
                "creditstatus", "done_register", "validdate", today);
        Forms.record("lc_lettercredit", "billno", "KZ-2", "org", org, "bizcontactor", user, "creditstatus", "done_close",
                "validdate", today);
        Forms.record("lc_lettercredit", "billno", "KZ-3", "org", org, "creditstatus", "done_register", "validdate", today);
        FormView view = Forms.open("lc_expirewarn");
        assertEquals(Arrays.asList("KZ-1", "KZ-3"), billNos(view));

        EntryGrid grid = view.getControl("entrys");
        // Clicking the bill number in row 0 opens the stored letter KZ-1 as a bill by its primary
        // key.
        grid.hyperLinkClick("billno", 0);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("lc_lettercredit", shown.getFormId());
        assertEquals(due.getPkValue(), shown.getPkId());

        // The first click has no selected rows and only yields a prompt; the second click, after
        // rows 0 and 1 are selected, succeeds.
        view.click("notitybutton");
        grid.selectRows(new int[] {0, 1}, 0);
        view.click("notitybutton");
        assertEquals(Arrays.asList("请选择需要预警通知的数据。", "预警通知成功。"), view.getMessages());
        MessageInfo sent = MessageCenterServiceHelper.getSentMessages().get(0);
        assertEquals(Collections.singletonList(7L), sent.getUserIds());
        // Only KZ-1 carries a contact, so one message goes to user 7 and its title counts one bill
        // although two rows were selected.
        assertEquals("您有1条“开证-到期日”，请及时处理。", sent.getTitle());
    }

    @Test
    public void paidArrivalsAndTheLeftOutPresentationsAreNotListed() {
        Forms.record("lc_arrival", "billno", "DD-1", "org", org, "arrivalstatus", ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue(),
                "endpaydate", today);
        Forms.record("lc_arrival", "billno", "DD-2", "org", org, "arrivalstatus", ArrivalStatusEnum.ARRIVAL_PAY.getValue(),
                "endpaydate", today);
        Forms.record("lc_present", "billno", "JD-1", "org", org, "arrivalstatus", PresentStatusEnum.PRESENT_CONFIRM.getValue(),
                "arrivaldate", today);
        Forms.record("lc_present", "billno", "JD-2", "org", org, "arrivalstatus", PresentStatusEnum.PRESENT_RECIECT.getValue(),
                "arrivaldate", today);
        FormView view = Forms.open("lc_expirewarn");
        IDataModel model = view.getModel();
        model.setValue("direction", "lc_arrival");
        model.setValue("warntype", "endpaydate_arrival");
        // Of the two arrivals due today, the paid one (ARRIVAL_PAY) is left out.
        assertEquals(Arrays.asList("DD-1"), billNos(view));
        model.setValue("direction", "lc_present");
        // Switching direction resets the warning type to the presentation one, and the rejected
        // presentation JD-2 is not listed.
        assertEquals("arrivaldate_present", model.getValue("warntype"));
        assertEquals(Arrays.asList("JD-1"), billNos(view));
    }

    @Test
    public void periodsAndTheirChecks() {
        Forms.record("lc_receipt", "billno", "SZ-1", "org", org, "creditstatus", "done_register",
                "lastdate", DateUtils.getNextDay(today, 40));
        FormView view = Forms.open("lc_expirewarn");
        IDataModel model = view.getModel();
        model.setValue("direction", "lc_receipt");
        model.setValue("warntype", "lastdate");
        model.setValue("expireday", "customday");
        // 400 days is over the 365 limit and is refused; 40 then matches SZ-1, whose last date is
        // today plus 40.
        model.setValue("day", 400);
        model.setValue("day", 40);
        assertEquals(Arrays.asList("SZ-1"), billNos(view));
        model.setValue("expireday", "customrange");
        model.setValue("custexpirestartdate", DateUtils.getNextDay(today, 41));
        // A start of today+41 after an end of today+40 breaks the order check.
        model.setValue("custexpireenddate", DateUtils.getNextDay(today, 40));
        model.setValue("direction", "");
        // With no direction the org picker offers nothing and asks for the direction first.
        assertNull(((MulBasedataEdit) view.getControl("statorg")).f7(-1));
        // The expected list is the whole message log of this test in order, with the day, end-date
        // and order checks each appearing twice.
        assertEquals(Arrays.asList("提前预警天数必填且为小于等于365正整数。", "提前预警天数必填且为小于等于365正整数。",
                "截止日期必填。", "截止日期必填。", "起始日期不能大于截止日期。", "起始日期不能大于截止日期。", "请先填写”统计方向“。"),
                view.getMessages());
        // After the failed checks the grid holds no rows.
        assertEquals(0, model.getEntryRowCount("entrys"));
    }
}
