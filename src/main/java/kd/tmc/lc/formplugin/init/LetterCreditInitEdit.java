/*
 * Edit-form plugin shared by two initial-balance forms, told apart by form id:
 * lc_lettercredit_init with its "arrivalentry" grid of a_ fields, and lc_receipt_init with its
 * "presententry" grid of p_ fields. getEntryPropName maps each a_ name to its p_ twin, so the
 * other methods are written once against the a_ names. Property and row events keep the entry rows
 * consistent. The arrival or present date is capped at the valid date. The done amount defaults to
 * the row amount and may not exceed it. The arrival-way dropdown and its defaults depend on the
 * header "isforward" flag. Clicking the bill number in a row opens the matching audited arrival or
 * presentation bill for viewing.
 */
package kd.tmc.lc.formplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;

/**
 * 描述：信用证到单交单（初始化）
 * 
 */
public class LetterCreditInitEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Only the grid of the current form gets the hyperlink listener, so hyperLinkClick only
        // sees clicks from that grid.
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("lc_lettercredit_init".equals(formId)) {
            EntryGrid arrivalEntry = this.getControl("arrivalentry");
            arrivalEntry.addHyperClickListener(this);
        }
        else if ("lc_receipt_init".equals(formId)) {
            EntryGrid presentEntry = this.getControl("presententry");
            presentEntry.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On load the date cap is applied and the dropdown is rebuilt with fillDefaults false, so
        // saved arrival-way values are left as they are.
        this.initDealBillTerm();
        this.setArrivalWay(false, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // The row index of the first change drives the entry-level cases below; header fields such
        // as isforward and validdate ignore it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "isforward":
                // Changing isforward rewrites the arrival way of every row, because currRowIndex
                // is null.
                this.setArrivalWay(true, null);
                break;
            case "validdate":
                this.initDealBillTerm();
                break;
            case "a_arrivalamount":
            case "p_presentamount":
                // A new row amount is copied over the done amount every time the amount changes.
                this.initDealDoneAmount(rowIndex);
                break;
            case "a_doneamount":
            case "p_doneamount":
                // The pre-change value is passed so the check can put it back.
                this.intDoneAmtChgEvt((BigDecimal) args.getChangeSet()[0].getOldValue(), rowIndex);
                break;
            default:
                break;
        }
        
    }

    // 已付金额、已收金额不能大于到单金额、交单金额，超出时恢复原值
    private void intDoneAmtChgEvt(BigDecimal oldValue, int rowIndex) {
        BigDecimal doneAmt = (BigDecimal) this.getModel().getValue(getEntryPropName("a_doneamount"), rowIndex);
        // A cleared done amount is accepted without comparison.
        if (EmptyUtil.isEmpty(doneAmt)) {
            return;
        }
        BigDecimal arrivalAmt = (BigDecimal) this.getModel().getValue(getEntryPropName("a_arrivalamount"), rowIndex);
        // Example: row amount 100, done amount changed from 80 to 120; 120 > 100, so 80 is
        // restored and the form-specific error is shown.
        if (EmptyUtil.isNoEmpty(arrivalAmt) && doneAmt.compareTo(arrivalAmt) > 0) {
            doneAmt = oldValue;
            if ("lc_lettercredit_init".equals(this.getView().getFormShowParameter().getFormId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("已付金额不能大于到单金额。", "LetterCreditInitEdit_4",
                    "tmc-lc-formplugin", new Object[0]));
            } else if ("lc_receipt_init".equals(this.getView().getFormShowParameter().getFormId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("已收金额不能大于交单金额。", "LetterCreditInitEdit_1",
                    "tmc-lc-formplugin", new Object[0]));
            }
            // Writing back without a data-changed event keeps this from firing propertyChanged and
            // this check again.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), getEntryPropName("a_doneamount"), doneAmt, rowIndex);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int currRowIndex = e.getRowDataEntities()[0].getRowIndex();
        // A negative index means no real row was added, so nothing is defaulted.
        if (currRowIndex < 0) {
            return;
        }
        // Passing the new row index makes setArrivalWay fill that row and any later ones, and
        // leaves earlier rows as they are.
        this.setArrivalWay(true, currRowIndex);
        this.initDealDoneAmount(currRowIndex);
    }

    // 到单/交单日期不能晚于到期日
    private void initDealBillTerm () {
        Date validDate = (Date) this.getModel().getValue("validdate");
        if (validDate != null) {
            String formId = this.getView().getFormShowParameter().getFormId();
            if ("lc_lettercredit_init".equals(formId)) {
                // setMaxDate only limits what the date picker accepts. Rows already saved with a
                // later date are not changed.
                DateEdit arrivalDate = this.getControl("a_arrivaldate");
                arrivalDate.setMaxDate(validDate);
            } else if ("lc_receipt_init".equals(formId)) {
                DateEdit presentDate = this.getControl("p_presentdate");
                presentDate.setMaxDate(validDate);
            }
        }
    }

    // 已付金额、已收金额默认取到单金额、交单金额
    private void initDealDoneAmount(int rowIndex) {
        DynamicObjectCollection arrivalPresentEntry = this.getArrivalPresentEntry();
        // Needs at least one row in the current form's entry; for any other form id the collection
        // is null and nothing happens.
        if (!CollectionUtils.isEmpty(arrivalPresentEntry)) {
            BigDecimal arrivalAmt = (BigDecimal) this.getModel().getValue(this.getEntryPropName("a_arrivalamount"), rowIndex);
            if (EmptyUtil.isNoEmpty(arrivalAmt)) {
                // Set without a data-changed event, so the done-amount check in propertyChanged
                // does not run for this default.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), this.getEntryPropName("a_doneamount"), arrivalAmt, rowIndex);
            }
        }
    }

    // 到单/交单方式
    private void setArrivalWay(boolean fillDefaults, Integer currRowIndex) {
        // The list ends with exactly two choices: ACCEPT for forward credits or PAYMENT otherwise,
        // followed by PROTEST.
        List<ComboItem> items = new ArrayList<>(2);
        boolean isForward = (boolean) this.getModel().getValue("isforward");
        if (isForward) {
            items.add(new ComboItem(new LocaleString(ArrivalWayEnum.ACCEPT.getName()), ArrivalWayEnum.ACCEPT.getValue()));
            // 远期信用证时，到单/交单方式默认为承兑
            if (fillDefaults && (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()
                || OperationStatus.EDIT.getValue() == this.getView().getFormShowParameter().getStatus().getValue())) {
                DynamicObjectCollection arrivalPresentEntry = getArrivalPresentEntry();
                if (arrivalPresentEntry != null) {
                    for (int i = 0; i < arrivalPresentEntry.size(); i++) {
                        // When a row index is given, rows before it keep their values; when it is
                        // null, all rows are set.
                        if (currRowIndex != null && i < currRowIndex) {
                            continue;
                        }
                        String propName = this.getEntryPropName("a_arrivalway");
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), propName, ArrivalWayEnum.ACCEPT.getValue(), i);
                    }
                }
            }
        } else {
            items.add(new ComboItem(new LocaleString(ArrivalWayEnum.PAYMENT.getName()), ArrivalWayEnum.PAYMENT.getValue()));
            if (fillDefaults && (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()
                || OperationStatus.EDIT.getValue() == this.getView().getFormShowParameter().getStatus().getValue())) {
                DynamicObjectCollection arrivalPresentEntry = getArrivalPresentEntry();
                if (arrivalPresentEntry != null) {
                    for (int i = 0; i < arrivalPresentEntry.size(); i++) {
                        if (currRowIndex != null && i < currRowIndex) {
                            continue;
                        }
                        String propName = this.getEntryPropName("a_arrivalway");
                        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), propName, ArrivalWayEnum.PAYMENT.getValue(), i);
                    }
                }
            }
        }
        items.add(new ComboItem(new LocaleString(ArrivalWayEnum.PROTEST.getName()), ArrivalWayEnum.PROTEST.getValue()));
        // The combo control key is resolved per form, so the item list lands on a_arrivalway or
        // p_arrivalway.
        ComboEdit arrivalWayEdit = this.getControl(this.getEntryPropName("a_arrivalway"));
        arrivalWayEdit.setComboItems(items);
    }

    private DynamicObjectCollection getArrivalPresentEntry() {
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("lc_lettercredit_init".equals(formId)) {
            return this.getModel().getDataEntity(true).getDynamicObjectCollection("arrivalentry");
        } else if ("lc_receipt_init".equals(formId)) {
            return this.getModel().getDataEntity(true).getDynamicObjectCollection("presententry");
        }
        // Any other form id gives null; callers check for it before use.
        return null;
    }

    /**
     * 
     * @param propName 到单的字段
     * @return 交单对应的字段
     */
    private String getEntryPropName(String propName) {
        String newPropName = propName;
        // On lc_receipt_init the five a_ names map to their p_ fields. Any other name, and any
        // name on other forms, is returned unchanged.
        if ("lc_receipt_init".equals(this.getView().getFormShowParameter().getFormId())) {
            switch (propName) {
            case "a_arrivalno":
                newPropName = "p_presentno";
                break;
            case "a_arrivaldate":
                newPropName = "p_presentdate";
                break;
            case "a_arrivalway":
                newPropName = "p_arrivalway";
                break;
            case "a_arrivalamount":
                newPropName = "p_presentamount";
                break;
            case "a_doneamount":
                newPropName = "p_doneamount";
                break;
            default:
                break;
            }
        }
        return newPropName;
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("lc_lettercredit_init".equals(formId) && "a_arrivalno".equals(fieldName)) {
            // The row's number is the only link to the generated bill; a match must also be in
            // audited status.
            String arrivalNo = (String) this.getModel().getValue("a_arrivalno", rowIdx); // 到单编号
            QFilter qFilter = new QFilter("arrivalno", "=", arrivalNo);
            qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            DynamicObject arrivalBillDo = QueryServiceHelper.queryOne("lc_arrival", "id", qFilter.toArray());
            if (EmptyUtil.isEmpty(arrivalBillDo)) {
                this.getView().showTipNotification(ResManager.loadKDString("请检查是否生成到单。", "LetterCreditInitEdit_2",
                    "tmc-lc-formplugin", new Object[0]));
                return;
            }
            BillShowParameter param = new BillShowParameter();
            param.setFormId("lc_arrival");
            // Opens the found bill by primary key, read-only, in a new main tab.
            param.setPkId(arrivalBillDo.get("id"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(param);
        } else if ("lc_receipt_init".equals(formId) && "p_presentno".equals(fieldName)) {
            String presentNo = (String) this.getModel().getValue("p_presentno", rowIdx); // 交单编号
            // The presentation bill is matched on its "arrivalno" field, using the presentation
            // number from the row.
            QFilter qFilter = new QFilter("arrivalno", "=", presentNo);
            qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            DynamicObject presentBillDo = QueryServiceHelper.queryOne("lc_present", "id", qFilter.toArray());
            if (EmptyUtil.isEmpty(presentBillDo)) {
                this.getView().showTipNotification(ResManager.loadKDString("请检查是否生成交单。", "LetterCreditInitEdit_3",
                    "tmc-lc-formplugin", new Object[0]));
                return;
            }
            BillShowParameter param = new BillShowParameter();
            param.setFormId("lc_present");
            param.setPkId(presentBillDo.get("id"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(param);
        }
    }

}
