// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * The view of a bill list. Opening it fires setFilter (the show parameter's filters plus the plugins'),
 * filterContainerInit (the metadata's filter columns; a common column's default values filter the rows), then
 * beforeCreateListDataProvider, and reads the rows from the provider. A user selects rows, clicks a link cell
 * (billListHyperLinkClick, then the grid's hyperLinkClick listeners), clicks a toolbar item (itemClick) or
 * opens a row (beforeShowBill, then the bill). Operations act on the selected rows.
 */
public class ListView extends FormView {
    private final List<QFilter> qFilters = new ArrayList<>();
    private FilterContainerInitEvent filterContainer;
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Object> selectedPks = new ArrayList<>();
    private Object focusPk;

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void loadData() {
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        qFilters.addAll(parameter.getListFilterParameter().getQFilters());
        SetFilterEvent setFilter = new SetFilterEvent(this, qFilters);
        fireList(p -> p.setFilter(setFilter));

        filterContainer = filterColumns(this);
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(filterContainer);
        fireList(p -> p.filterContainerInit(filterArgs));
        for (FilterColumn column : filterContainer.getCommonFilterColumns()) {
            if (!column.getDefaultValues().isEmpty()) {
                qFilters.add(new QFilter(column.getFieldName(), "in", new ArrayList<>(column.getDefaultValues())));
            }
        }

        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setListType(getMetadata().getType());
        provider.setQFilters(qFilters);
        refreshData();
    }

    /** The bill form this list shows. */
    public String getBillFormId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return billFormId != null ? billFormId : getMetadata().getEntity();
    }

    /** Reads the rows again; selected rows that are gone are no longer selected. */
    public void refreshData() {
        rows = provider.getData(0, -1);
        List<Object> listed = new ArrayList<>();
        for (DynamicObject row : rows) {
            listed.add(row.getPkValue());
        }
        selectedPks.retainAll(listed);
        if (!listed.contains(focusPk)) {
            focusPk = null;
        }
    }

    /** The rows shown, with the list's columns. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The filters the rows meet. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filter panel's columns as the plugins left them. */
    public FilterContainerInitEvent getFilterContainer() {
        return filterContainer;
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (QFilter.compareValues(rows.get(i).getPkValue(), pk) == 0) {
                return i;
            }
        }
        return -1;
    }

    /** A user's selection of the rows of these bills (only listed rows can be selected); the last one gets the focus. */
    public void select(Object... pks) {
        selectedPks.clear();
        for (Object pk : pks) {
            int index = indexOf(pk);
            if (index < 0) {
                throw new IllegalArgumentException("no row " + pk + " in the list of " + getBillFormId());
            }
            selectedPks.add(rows.get(index).getPkValue());
            focusPk = rows.get(index).getPkValue();
        }
    }

    private ListSelectedRow selectedRow(Object pk) {
        int index = indexOf(pk);
        DynamicObject data = rows.get(index);
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setRowKey(index);
        row.setName(data.getString("name"));
        return row;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : selectedPks) {
            selected.add(selectedRow(pk));
        }
        return selected;
    }

    /** The row the user last selected or clicked, or null. */
    public ListSelectedRow getFocusRow() {
        return focusPk == null ? null : selectedRow(focusPk);
    }

    /** A user's click on a link cell: the row is selected, billListHyperLinkClick fires, then unless cancelled the grid's listeners. */
    public void hyperLinkClick(String fieldName, int row) {
        select(rows.get(row).getPkValue());
        BillList billList = getControl("billlistap");
        HyperLinkClickEvent event = new HyperLinkClickEvent(billList, fieldName, row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            for (HyperLinkClickListener listener : new ArrayList<>(billList.getHyperClickListeners())) {
                listener.hyperLinkClick(event);
            }
        }
    }

    /** A user's click on a toolbar item: itemClick to every plugin of the list. */
    public void itemClick(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(getControl("toolbarap"), itemKey);
        fire(p -> p.itemClick(event));
    }

    /** A user's opening of a row (a double click): the row is selected and its bill opens for editing. */
    public void openRow(int row) {
        select(rows.get(row).getPkValue());
        showBill(rows.get(row).getPkValue(), OperationStatus.EDIT);
    }

    /** Opens a bill of the list: beforeShowBill may change the parameter or cancel, then the bill is shown. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fireList(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    /** Opens a new bill copied from a listed one: beforeShowBill may change the parameter or cancel. */
    public void copyBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setCopyFromPkId(pk);
        parameter.setStatus(OperationStatus.ADDNEW);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fireList(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    /**
     * The plain operations on the selected rows (the operation's type comes from the list's metadata): submit,
     * audit and unaudit set billstatus, save stores, delete removes, push:FORMID makes a bill of that form from
     * each (fields of the same name and the conversion rule) and links it, modify and view open the first selected
     * bill, copy opens a new one copied from it, new opens a new one, refresh reads the rows again; any other key succeeds and changes no data. Every
     * operation but new and refresh needs a selected row.
     */
    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        String type = getMetadata().operationType(operateKey);
        if ("refresh".equals(type)) {
            refreshData();
            return result;
        }
        if ("new".equals(type)) {
            showBill(null, OperationStatus.ADDNEW);
            return result;
        }
        if (selectedPks.isEmpty()) {
            showTipNotification("请选择要执行的数据。");
            result.setSuccess(false);
            return result;
        }
        String entity = getMetadata().getEntity();
        for (Object pk : new ArrayList<>(selectedPks)) {
            DynamicObject bill = DataStore.load(entity, pk);
            if (bill != null && type.startsWith("push:")) {
                push(bill, type.substring("push:".length()));
            } else if (bill != null) {
                DataStore.operate(type, bill);
            }
            result.getSuccessPkIds().add(pk);
        }
        if ("modify".equals(type) || "view".equals(type)) {
            showBill(selectedPks.get(0), "modify".equals(type) ? OperationStatus.EDIT : OperationStatus.VIEW);
        } else if ("copy".equals(type)) {
            copyBill(selectedPks.get(0));
        } else if (Arrays.asList("delete", "save", "submit", "audit", "unaudit").contains(type)) {
            refreshData();
        }
        return result;
    }

    /** A push: a new bill of the target form, with its defaults, made from the source bill, stored and linked to it. */
    private static void push(DynamicObject source, String targetForm) {
        FormMetadata target = FormMetadata.get(targetForm);
        AbstractFormDataModel model = new AbstractFormDataModel(target.getType(), null);
        model.createNewData();
        applyDefaults(model, target);
        BFTrackerServiceHelper.convert(source, model);
        BFTrackerServiceHelper.link(source, DataStore.save(model.getDataEntity()));
    }
}
