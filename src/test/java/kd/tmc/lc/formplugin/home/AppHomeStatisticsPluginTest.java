/*
 * Checks the statistics home form, which charts new amounts per currency for the login org and
 * shows a count label that opens the matching list. Setup swaps the login org id for a stored org,
 * and restoreLoginOrg puts it back afterwards, because RequestContext outlives a single test and
 * later tests would otherwise run under the stored org. letter stores one letter of credit dated
 * today with a fresh currency on each call.
 */
package kd.tmc.lc.formplugin.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.lc.formplugin.Forms;

public class AppHomeStatisticsPluginTest {
    private DynamicObject org;
    private Date today;
    private long loginOrgId;

    @Before
    public void storeOrg() {
        DataStore.clear();
        org = Forms.record("bos_org", "name", "Org");
        loginOrgId = RequestContext.get().getOrgId();
        RequestContext.get().setOrgId((Long) org.getPkValue());
        today = DateUtils.getCurrentDate();
    }

    @After
    public void restoreLoginOrg() {
        RequestContext.get().setOrgId(loginOrgId);
    }

    private void letter(String currency, int amount) {
        DynamicObject cur = Forms.record("bd_currency", "name", currency);
        Forms.record("lc_lettercredit", "org", org, "currency", cur, "amount", new BigDecimal(amount), "createtime", today);
    }

    @Test
    public void newAmountsOfThisMonthByCurrency() {
        int[] amounts = {70000, 60000, 50000, 40000, 30000, 20000, 10000};
        for (int i = 0; i < amounts.length; i++) {
            letter("C" + i, amounts[i]);
        }
        // This letter belongs to another org and must not show up in the chart or the total.
        Forms.record("lc_lettercredit", "org", Forms.record("bos_org", "name", "Other"), "currency",
                Forms.record("bd_currency", "name", "X"), "amount", BigDecimal.TEN, "createtime", today);
        FormView view = Forms.open("lc_statistics");
        Chart chart = view.getControl("barchartap");
        // Seven currencies are stored; the chart keeps the five largest and folds C5 and C6 into
        // "其他": 20000 + 10000 = 30000, shown as 3.00 just as 70000 is shown as 7.00.
        assertEquals(Arrays.asList("其他", "C4", "C3", "C2", "C1", "C0"), chart.getYAxis().getCategorys());
        assertArrayEquals(new Number[] {new BigDecimal("3.00"), new BigDecimal("3.00"), new BigDecimal("4.00"),
                new BigDecimal("5.00"), new BigDecimal("6.00"), new BigDecimal("7.00")}, chart.getSeries().get(0).getData());
        // The total label counts the seven letters of the login org, not their amount.
        assertEquals("7", ((Label) view.getControl("total")).getText());

        view.click("total");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("lc_lettercredit", list.getBillFormId());
        assertEquals("no", list.getCustomParam("isquerydefault"));
        // The list opened from the label switches off the default query and carries exactly one
        // filter.
        assertEquals(1, list.getListFilterParameter().getQFilters().size());
    }

    @Test
    public void aCustomRangeNeedsBothDates() {
        Forms.record("lc_arrival", "org", org, "arrivalcurrency", Forms.record("bd_currency", "name", "USD"),
                "arrivalamount", new BigDecimal("25000"), "createtime", today);
        FormView view = Forms.open("lc_statistics");
        IDataModel model = view.getModel();
        model.setValue("direction", "lc_arrival");
        model.setValue("period", "define");
        view.click("total");
        // A custom period without dates blocks the click with a message, opens nothing and leaves
        // the total at 0.
        assertEquals(Arrays.asList("请选择日期范围。"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("0", ((Label) view.getControl("total")).getText());

        model.setValue("daterange_startdate", today);
        model.setValue("daterange_enddate", today);
        // Once both range dates are set, today's arrival is charted under USD and counted.
        assertEquals(Arrays.asList("USD"), ((Chart) view.getControl("barchartap")).getYAxis().getCategorys());
        assertEquals("1", ((Label) view.getControl("total")).getText());
    }
}
