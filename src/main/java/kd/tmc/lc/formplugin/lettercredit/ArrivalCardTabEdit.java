/*
 * Fills the arrival entry grid of a letter of credit form from lc_arrival bills that belong to it.
 * For each row it adds the running total of arrival amounts and the amount still left under the
 * upper tolerance limit. The grid is rebuilt after data binding and again each time the arrival
 * tab is selected. Clicking a hyperlink in a row opens that arrival bill.
 */
package kd.tmc.lc.formplugin.lettercredit;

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
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.property.LetterCreditProp;

/**
* @Description 信用证到单信息页签
 */
public class ArrivalCardTabEdit extends AbstractFormPlugin implements HyperLinkClickListener, TabSelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl("entryarrival");
        // Listeners are attached only when the control exists on the current view.
        if(grid != null){
            grid.addHyperClickListener(this);
        }

        Tab tabap = this.getView().getControl(LetterCreditProp.TABAP);
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }


    /**
     * In ADDNEW status the filter "1 = 2" matches no row, so a new, unsaved letter of credit shows
     * no arrivals. Otherwise it selects arrivals linked to this letter of credit whose status is
     * not arrival-register.
     */
    private QFilter getQFilter() {
        Long pkId = (Long) this.getModel().getValue("id");
        //新增状态直接返回不匹配任何数据的条件
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            return QFilter.of(" 1 = 2");
        }
        QFilter qFilter = new QFilter("lettercredit", "=", pkId);
        //排除到单登记状态的到单
        qFilter.and("arrivalstatus","!=",ArrivalStatusEnum.ARRIVAL_REGISTER.getValue());
        return qFilter;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The clicked row index selects the entry row whose arrivalid identifies the bill to open.
        DynamicObject rowData = this.getModel().getEntryEntity("entryarrival").get(rowIndex);

        // 打开到单单据
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("lc_arrival");
        showParameter.setPkId(rowData.getLong("arrivalid"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initArrivalInfo();
    }

    /**
     * 加载后新增到单信息
     */
    private void initArrivalInfo() {
        QFilter filter = getQFilter();
        // Sorting by arrival date, then config time ascending, makes the running total build up in
        // date order.
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival",
                "arrivallot,arrivalno,arrivaldate,arrivalcurrency,arrivalamount,id,configtime",
                filter.toArray(), "arrivaldate,configtime asc");
        // When the query returns nothing, the existing grid rows are left as they are.
        if (EmptyUtil.isNoEmpty(arrivalBills)) {
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
            BigDecimal amountUpper = (BigDecimal) this.getModel().getValue("amountscaleupper");
            // Upper limit = amount × (1 + upper% / 100), with the percentage divided to 4
            // decimals. For example, amount 1000 with upper 10 gives 1000 × 1.1000 = 1100.
            BigDecimal upperLimitAmt = amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP)));

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Old rows are removed first so that repeated tab selections do not append duplicate
            // rows.
            model.deleteEntryData("entryarrival");
            TableValueSetter vs = new TableValueSetter();
            // The batch insert runs between beginInit and endInit on the model.
            model.beginInit();
            // The order of the added fields must match the order of values in each addRow array.
            vs.addField("arrivallot");
            vs.addField("arrivalno");
            vs.addField("arrivaldate");
            vs.addField("arrivalcurrency");
            vs.addField("arrivalamount");
            vs.addField("totalarrivalamt");
            vs.addField("surplusarrivalamt");
            vs.addField("arrivalid");
            vs.addField("writetime");
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (DynamicObject arrivalBill : arrivalBills) {
                BigDecimal arrivalAmount = arrivalBill.getBigDecimal("arrivalamount");
                // Example with a limit of 1100 and arrivals of 300 then 500: row 1 has total 300
                // and surplus 800, row 2 has total 800 and surplus 300.
                totalAmt = totalAmt.add(arrivalAmount);
                vs.addRow(new Object[]{
                    arrivalBill.get("arrivallot"),
                    arrivalBill.get("arrivalno"),
                    arrivalBill.get("arrivaldate"),
                    arrivalBill.get("arrivalcurrency"),
                    arrivalAmount,
                    totalAmt,
                    upperLimitAmt.subtract(totalAmt),
                    arrivalBill.get("id"),
                        arrivalBill.get("configtime")
                });
            }
            // All rows are created in one batch from the value setter, then the grid is refreshed.
            model.batchCreateNewEntryRow("entryarrival", vs);
            model.endInit();
            this.getView().updateView("entryarrival");
            // The rebuilt grid is display data, so the model is marked unchanged and does not
            // count as a user edit.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Only the tab with key tabarrival triggers a reload.
        if (e.getTabKey().equals("tabarrival")) {
            initArrivalInfo();
        }
    }
}
