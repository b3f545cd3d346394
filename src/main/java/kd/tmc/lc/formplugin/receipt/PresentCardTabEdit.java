/*
 * Shows, in the "entrypresent" grid, every presentation bill (lc_present) of the current letter of
 * credit whose arrivalstatus is not the register status. The grid is rebuilt after data binding
 * and each time the "tabpresent" tab is selected. Each row carries a running total and the amount
 * still left under a ceiling, which is the credit amount raised by the upper tolerance percentage.
 * Clicking a row's hyperlink opens that presentation bill for editing in a new main tab, using the
 * id stored in the hidden "presentid" column.
 */
package kd.tmc.lc.formplugin.receipt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.property.LetterCreditProp;

public class PresentCardTabEdit extends AbstractFormPlugin implements HyperLinkClickListener, TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl("entrypresent");
        if (grid != null) {
            grid.addHyperClickListener(this);
        }

        Tab tabap = this.getView().getControl(LetterCreditProp.TABAP);
        if(tabap!=null){
            tabap.addTabSelectListener(this);
        }
    }

    /**
     * Both the grid fill and nothing else use this filter: it selects presentation bills that
     * point at this form's own id and leaves out bills still in the register status.
     */
    private QFilter getQFilter() {
        Long pkId = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter("lettercredit", "=", pkId);
        qFilter.and("arrivalstatus", "!=", PresentStatusEnum.PRESENT_REGISTER.getValue());
        return qFilter;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // The row index selects the model's entry row, and that row holds the "presentid" written
        // by initPresentInfo.
        int rowIndex = evt.getRowIndex();
        DynamicObject rowData = this.getModel().getEntryEntity("entrypresent").get(rowIndex);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("lc_present");
        showParameter.setPkId(rowData.getLong("presentid"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initPresentInfo();
    }

    private void initPresentInfo() {

        // A new, unsaved bill has no presentation bills to list, so the query is skipped.
        if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            return;
        }

        // Results come ordered by arrivaldate and then configtime, and the running totals below
        // add up in that order.
        DynamicObjectCollection presentBills = QueryServiceHelper.query("lc_present",
                "id,arrivalno,invoiceno,arrivaldate,arrivalcurrency,arrivalamount,configtime", getQFilter().toArray(), "arrivaldate,configtime asc");
        // If no bill matches, the query returns nothing and the rows already in the grid stay as
        // they are.
        if (EmptyUtil.isNoEmpty(presentBills)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal amountUpper = (BigDecimal) this.getModel().getValue("amountscaleupper");
            // The ceiling is amount × (1 + upper/100), with the percentage rounded half-up to 4
            // places. For example, amount 1000 with upper 10 gives 1000 × 1.1000 = 1100.
            BigDecimal ceilingAmount = amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP)));
            AbstractFormDataModel model=(AbstractFormDataModel) this.getModel();
            // The old rows are cleared first so that selecting the tab again does not add the same
            // bills a second time.
            model.deleteEntryData("entrypresent");
            TableValueSetter vs = new TableValueSetter();
            model.beginInit();
            // The fields are added in the same order as the values in each addRow array below, so
            // any change must be made in both places.
            vs.addField("presentno");
            vs.addField("preinvoiceno");
            vs.addField("presentdate");
            vs.addField("presentcurrency");
            vs.addField("presentamount");
            vs.addField("totalpresentamt");
            vs.addField("surpluspresentamt");
            vs.addField("presentid");
            vs.addField("writetime");
            BigDecimal totalAmt = BigDecimal.ZERO;
            // For example, with a ceiling of 1100 and bills of 300 and 500, the rows show totals
            // of 300 and 800 and surpluses of 800 and 300.
            for (DynamicObject presentBill : presentBills) {
                BigDecimal presentAmount=presentBill.getBigDecimal("arrivalamount");
                totalAmt=totalAmt.add(presentAmount);
                vs.addRow(new Object[]{presentBill.get("arrivalno"), presentBill.get("invoiceno"),presentBill.get("arrivaldate"),presentBill.get("arrivalcurrency"),presentAmount,totalAmt,
                                ceilingAmount.subtract(totalAmt), presentBill.get("id"),presentBill.get("configtime")});
            }
            model.batchCreateNewEntryRow("entrypresent", vs);
            model.endInit();
            this.getView().updateView("entrypresent");
            // The rebuilt rows are display data only, so the form is not left marked as modified.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        if (e.getTabKey().equals("tabpresent")) {
            initPresentInfo();
        }
    }

}
