/*
 * Adds filtering, action checks and navigation to the receipt letter-of-credit list. Filter setup
 * clears the applydate default when the caller passes isquerydefault=no. setFilter limits rows to
 * audited init records or any non-init record. Toolbar clicks and operations check the selected
 * bill's billstatus and creditstatus before history, pushpresent or tblactivate may go ahead.
 * trackmother and trackchild are cancelled and replaced by navigation to the linked credits. A
 * passed history check leaves a flag in the page cache, which beforeShowBill reads and clears so
 * the change form opens instead of the bill; the lc_bizconfig modal opened for activate and close
 * refreshes the list when it closes.
 */
package kd.tmc.lc.formplugin.receipt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.property.LetterCreditHistoryProp;
import kd.tmc.lc.common.property.ReceiptBillProp;
import kd.tmc.lc.formplugin.base.AbstractBaseList;

/**
 * 信用证单据插件
 */
public class ReceiptBillList extends AbstractBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 根据业务日期过滤
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Optional<FilterColumn> bizDateFilterOp = filterColumnList.stream()
                .filter(filterCol -> StringUtils.equals(filterCol.getFieldName(), "applydate")).findFirst();
        // Only the applydate column is touched. When the list was opened with isquerydefault set
        // to no, its default is blanked so the first load is not narrowed by date; any other
        // value, or no param, keeps the default.
        if (bizDateFilterOp.isPresent()) {
            String isQueryDefault = formShowParameter.getCustomParam("isquerydefault");
            if ("no".equals(isQueryDefault)) {
                bizDateFilterOp.get().setDefaultValue("");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // A row passes when isinit is true and billstatus is audited, or when isinit is false. For
        // example, an init bill still in save status is hidden, while a non-init bill in any
        // status is shown. The combined filter is appended after whatever the parent already
        // added.
        QFilter qFilter = new QFilter("isinit","=",true);
        QFilter initFilter = qFilter.and("billstatus","=",BillStatusEnum.AUDIT.getValue());
        QFilter unionFilter = initFilter.or(new QFilter("isinit","=",false));
        e.getQFilters().add(unionFilter);
    }

    public void itemClick(ItemClickEvent evt){
        // 校验
        if (this.checkSelectData().contains(evt.getItemKey())) {
            Long id = getSelectedId();
            if(EmptyUtil.isEmpty(id)){
                return;
            }
            switch (evt.getItemKey()) {
                case "history":
                    historyClick(id);
                    break;
                case "tblactivate":
                    // The config modal opens only when checkCanActivate passes. Its close comes
                    // back through closedCallBack.
                    if(checkCanActivate(id)){
                        showBizConfigPage(id, "activate");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Raw list of the item keys that itemClick treats as needing a selected row. A subclass can
     * override it to change which keys are handled.
     */
    protected List checkSelectData() {
        return Arrays.asList("history", "tblactivate");
    }

    /**
     * 改证处理
     * @param id
     */
    private void historyClick(Long id) {
        // The filter matches lc_receipt_h rows on the letter credit id. The count then picks the
        // view: none shows a tip, one opens that record in a new tab in edit status, and more than
        // one opens a filtered lc_receipt_h list.
        QFilter filter = new QFilter(LetterCreditHistoryProp.LETTERCREDIT, "=", id);
        filter.and(new QFilter(LetterCreditHistoryProp.SOURCEBILLID, "!=", 0));
        int count = TmcDataServiceHelper.count("lc_receipt_h", filter.toArray());
        if(count == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5173\u8054\u6570\u636e\u3002", "ReceiptBillList_0", "tmc-lc-formplugin", new Object[0]));
            return;
        } else if(count == 1){
            // Only the id is fetched, because the pk value is all the bill form needs to open the
            // record.
            DynamicObject history = TmcDataServiceHelper.loadSingle("lc_receipt_h", "id", filter.toArray());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(history.getPkValue());
            parameter.setFormId("lc_receipt_h");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setBillStatus(BillOperationStatus.EDIT);
            this.getView().showForm(parameter);
        } else if(count > 1){//多条记录列表查看
            ListShowParameter parameter = ShowFormHelper.createShowListForm("lc_receipt_h", true, 0, false);
            // The same filter used for the count is added to the list, so the list shows the rows
            // that were counted.
            parameter.getListFilterParameter().getQFilters().add(filter);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // The source is cast to read the operation key. Each case below either cancels the
        // operation or lets it run.
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "history":
                if (!this.checkCanHistory()) {
                    args.setCancel(true);
                    return;
                }
                // 标记所操作的为改证
                getPageCache().put(ReceiptBillProp.OP_HISTORY_KEY, "true");
                break;
            case "pushpresent":
                if (!checkCanPushPresent()) {
                    args.setCancel(true);
                }
                break;
            case "tblclosecard":
                Long id = this.getSelectedId();
                // With nothing selected the method just returns. In neither case is the operation
                // cancelled here; on success, afterDoOperation opens the close config page.
                if(EmptyUtil.isEmpty(id)){
                    return;
                }
                break;
            case "trackmother":
                // Cancelled before it runs, so no server operation happens; the method only
                // navigates to the linked mother credits.
                args.setCancel(true);
                this.trackMotherCredit();
                break;
            case "trackchild":
                args.setCancel(true);
                this.trackChildCredit();
                break;
            default:
                break;
        }

    }

    /**
     * 查看母证
     */
    private void trackMotherCredit() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        // Bills still in save status are excluded, so a draft gives an empty result and the
        // no-data tip. The query returns one row for each entry_backcredit row.
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        DynamicObjectCollection receiptBillCollection = QueryServiceHelper.query(
                "lc_receipt",
                "entry_backcredit.b_mothercredit,entry_backcredit.b_mothercredit.number,entry_backcredit.b_mothercredit.org",
                qFilter.toArray());
        if (EmptyUtil.isEmpty(receiptBillCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5173\u8054\u6570\u636e\u3002", "ReceiptBillList_0", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        List<Long> backIdList = new ArrayList<>();
        // Rows with an empty mother id are skipped. Each other row must pass the view permission
        // check for its credit's org. The first failure shows a tip and stops the loop, so nothing
        // opens even if earlier rows passed.
        for (DynamicObject receiptBill : receiptBillCollection) {
            Long backId = receiptBill.getLong("entry_backcredit.b_mothercredit");
            if (EmptyUtil.isEmpty(backId)) {
                continue;
            }
            long orgId = receiptBill.getLong("entry_backcredit.b_mothercredit.org");
            boolean hasPermission = TmcOrgDataHelper.hasPermission(appId, userId, orgId, "lc_receipt", "47150e89000000ac");
            if (!hasPermission) {
                this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u6bcd\u8bc1\u4e3b\u4e1a\u52a1\u7ec4\u7ec7\u7684\u67e5\u770b\u6743\u9650\u3002", "ReceiptBillList_4", "tmc-lc-formplugin", new Object[0]));
                return;
            }
            backIdList.add(backId);
        }
        // Empty here when every entry row lacked a mother credit id.
        if (EmptyUtil.isEmpty(backIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5173\u8054\u6570\u636e\u3002", "ReceiptBillList_0", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        this.showTrackView(backIdList);
    }

    /**
     * 查看子证
     */
    private void trackChildCredit(){
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", id);
        // This applies the same draft exclusion as for mother credits. The child ids point to
        // lc_lettercredit, so permission is checked against that entity.
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        DynamicObjectCollection receiptBillCollection = QueryServiceHelper.query(
                "lc_receipt",
                "entry_backcredit.b_childcredit,entry_backcredit.b_childcredit.number,entry_backcredit.b_childcredit.org",
                qFilter.toArray());
        if (EmptyUtil.isEmpty(receiptBillCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5173\u8054\u6570\u636e\u3002", "ReceiptBillList_0", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        List<Long> backIdList = new ArrayList<>();
        for (DynamicObject receiptBill : receiptBillCollection) {
            // The query returns one row for each entry row, so the same id is added only once and
            // a single child credit opens as its bill.
            Long backId = receiptBill.getLong("entry_backcredit.b_childcredit");
            if (EmptyUtil.isEmpty(backId) || backIdList.contains(backId)) {
                continue;
            }
            long orgId = receiptBill.getLong("entry_backcredit.b_childcredit.org");
            boolean hasPermission = TmcOrgDataHelper.hasPermission(appId, userId, orgId, "lc_lettercredit", "47150e89000000ac");
            // A single org without view rights ends the whole lookup with a tip, and no child
            // credit opens.
            if (!hasPermission) {
                this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u5b50\u8bc1\u4e3b\u4e1a\u52a1\u7ec4\u7ec7\u7684\u67e5\u770b\u6743\u9650\u3002", "ReceiptBillList_5", "tmc-lc-formplugin", new Object[0]));
                return;
            }
            backIdList.add(backId);
        }
        if (EmptyUtil.isEmpty(backIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u5173\u8054\u6570\u636e\u3002", "ReceiptBillList_0", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        this.showTrackViewChild(backIdList);
    }

    protected void showTrackView(List<Long> pkIds) {
        IFormView view = this.getView();
        // One id opens that lc_receipt bill read-only in a new tab. Two or more open an lc_receipt
        // list filtered to those ids, with org isolation off and both filter panels hidden.
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId("lc_receipt");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("lc_receipt");
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }

    protected void showTrackViewChild(List<Long> pkIds){
        IFormView view = this.getView();
        // Same branching as showTrackView, but for lc_lettercredit, the entity the child credit
        // ids refer to.
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId("lc_lettercredit");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("lc_lettercredit");
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }

    @Override
    protected String getArrEntityName(){
        // Entity keys handed to AbstractBaseList for its own use: lc_present for the arrival side
        // and lc_receipt for the letter side.
        return "lc_present";
    }

    @Override
    protected String getLetEntityName(){
        return "lc_receipt";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result stops here, so the close config page opens only after a
        // successful tblclosecard.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()){
            case "tblclosecard":
                // Only the first successful primary key is used, so the config page opens for one
                // bill even when several succeeded.
                Long id = (Long)operationResult.getSuccessPkIds().get(0);
                showBizConfigPage(id, "close");
                break;
            default:
                break;
        }
    }

    /**
     * 校验操作的单据是否可以交单
     * @return
     */
    private boolean checkCanPushPresent(){
        Long id = super.getSelectedId();
        if(EmptyUtil.isEmpty(id)){
            return false;
        }
        // The bill must be audited and its credit registered. billstatus is checked first, so an
        // unaudited bill gets the billstatus tip even if its credit status is also wrong.
        DynamicObject receiptBill = TmcDataServiceHelper.loadSingle(id, "lc_receipt", "billstatus,creditstatus");
        if(!BillStatusEnum.AUDIT.getValue().equals(receiptBill.getString("billstatus"))){
            this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u5df2\u5ba1\u6838\u72b6\u6001\u7684\u4fe1\u7528\u8bc1\uff0c\u624d\u5141\u8bb8\u505a\u4ea4\u5355\u5904\u7406\u3002", "ReceiptBillList_2", "tmc-lc-formplugin", new Object[0]));
            return false;
        }
        if(!LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(receiptBill.getString("creditstatus"))){
            this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u5df2\u767b\u8bb0\u72b6\u6001\u7684\u4fe1\u7528\u8bc1\uff0c\u624d\u5141\u8bb8\u505a\u4ea4\u5355\u5904\u7406\u3002", "ReceiptBillList_3", "tmc-lc-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 检查是否可以改证
     * @return
     */
    protected boolean checkCanHistory(){
        Long id = super.getSelectedId();
        if(EmptyUtil.isEmpty(id)){
            return false;
        }
        // 校验是否为单据状态 && 信用证状态的校验
        DynamicObject receiptBill = this.loadReceiptBill(id);
        if(BillStatusEnum.AUDIT.getValue().equals(receiptBill.getString("billstatus"))
            && LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(receiptBill.getString("creditstatus"))){
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838&\u4fe1\u7528\u8bc1\u72b6\u6001\u4e3a\u5df2\u767b\u8bb0\uff0c\u624d\u53ef\u53d1\u8d77\u6539\u8bc1\u3002", "ReceiptBillList_6", "tmc-lc-formplugin", new Object[0]));
        return false;
    }

    /**
     * 激活校验
     * @param id
     * @return
     */
    private boolean checkCanActivate(Long id){
        // 校验是否为单据状态 && 信用证状态的校验
        DynamicObject receiptBill = this.loadReceiptBill(id);
        // Activation needs an audited bill whose credit status is DONE_CLOSE rather than
        // DONE_REGISTER.
        if(BillStatusEnum.AUDIT.getValue().equals(receiptBill.getString("billstatus"))
                && LetterCreditStatusEnum.DONE_CLOSE.getValue().equals(receiptBill.getString("creditstatus"))){
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838&\u4fe1\u7528\u8bc1\u72b6\u6001\u4e3a\u5df2\u95ed\u5377\uff0c\u624d\u53ef\u53d1\u8d77\u6fc0\u6d3b\u3002", "ReceiptBillList_7", "tmc-lc-formplugin", new Object[0]));
        return false;
    }

    /**
     * Loads only the two status fields that the history and activate checks read.
     */
    private DynamicObject loadReceiptBill(Long id){
        return TmcDataServiceHelper.loadSingle(id, "lc_receipt", "creditstatus,billstatus");
    }

    /**
     * 展示配置页面
     * @param id
     */
    private void showBizConfigPage(Long id, String operate){
        // Opens lc_bizconfig as a modal. It passes the bill id, the operate value (activate from
        // itemClick or close from afterDoOperation) and the entity lc_receipt as custom params.
        // Closing it returns through closedCallBack under confirm_back.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("lc_bizconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("id", id);
        showParameter.getCustomParams().put("operate", operate);
        showParameter.getCustomParams().put("entity", "lc_receipt");
        showParameter.setCloseCallBack(new CloseCallBack(this,"confirm_back"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Other callbacks are ignored, so only the config page's close reloads the list.
        if (StringUtils.equals("confirm_back",actionId)) {
            // 刷新列表数据
            getView().invokeOperation("refresh");
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // When the history operation has just passed its check, the bill opens in
        // lc_receipt_change and the flag is passed to it. The key is removed on every call, so
        // later opens use the normal form.
        if (getPageCache().getAll().containsKey(ReceiptBillProp.OP_HISTORY_KEY)){
            e.getParameter().setCustomParam(ReceiptBillProp.OP_HISTORY_KEY, "true");
            e.getParameter().setFormId("lc_receipt_change");
        }
        getPageCache().remove(ReceiptBillProp.OP_HISTORY_KEY);
    }

}
