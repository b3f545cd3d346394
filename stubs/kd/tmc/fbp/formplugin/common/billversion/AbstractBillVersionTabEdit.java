// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.common.billversion;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * The change-history tab of a bill: its versions (records of the bill's entity + "_h" whose lettercredit is
 * the bill, by version) are listed in the modify entry, one row each with the fields getShowFieldProp names
 * ("a_x" is the version's field x, "h_x" its version field x; ".id" reads a reference by id). The version link
 * opens that version, read-only, with its title, its buttons hidden and the bill as it is now; the version view
 * marks (fore color) the fields, entries and tab pages where the version differs from the bill. The apply-number
 * link opens the application that made the version.
 */
public abstract class AbstractBillVersionTabEdit extends AbstractTmcBillEdit implements HyperLinkClickListener {
    /** Custom params of a version view: the bill as it is now (Base64), and the buttons it hides. */
    public static final String BIZ_BILL_INFO = "bizbillinfo";
    public static final String HIDDEN_BUTTONS = "hiddenbuttons";
    private static final String HISTORY_BILL = "lettercredit";
    private static final Map<String, Object> CHANGED = Collections.singletonMap("fc", "#FF0000");
    private static final List<String> NO_COMPARE_PROPS = Arrays.asList("id", "seq", "billno", "billstatus", "creator",
            "createtime", "modifier", "modifytime", "auditor", "auditdate");

    protected abstract String getApplyBillEntity();

    /** Entry name to the field that pairs a version's rows with the bill's rows. */
    protected abstract Map<String, String> getEntryNameAndEntryKey();

    protected abstract String getModifyTabName();

    protected abstract String getModifyEntryName();

    protected abstract List<String> getShowFieldProp();

    protected abstract String getClickVersion();

    protected abstract String getClickApplyNo();

    protected abstract List<String> getHiddenButton();

    protected abstract LocaleString getFormTitle();

    /** The bill as it is now, serialized to Base64. */
    protected abstract String getBizBillInfo();

    /** Entry name to the tab page that shows it. */
    protected abstract Map<String, String> getEntryPropAndTabPage();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = getControl(getModifyEntryName());
        if (grid != null) {
            grid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String bizBillInfo = getView().getFormShowParameter().getCustomParam(BIZ_BILL_INFO);
        if (bizBillInfo != null) {
            showVersion(bizBillInfo);
        } else if (getModel().getProperty(getModifyEntryName()) != null) {
            initModifyInfo();
        }
    }

    /** Lists the bill's versions in the modify entry, without marking the bill changed. */
    protected void initModifyInfo() {
        boolean dataChanged = getModel().getDataChanged();
        StringBuilder select = new StringBuilder();
        for (String field : getShowFieldProp()) {
            select.append(select.length() == 0 ? "" : ",").append(field.substring(2)).append(' ').append(column(field));
        }
        Object billId = getModel().getValue("id");
        DynamicObjectCollection versions = QueryServiceHelper.query(getView().getEntityId() + "_h", select.toString(),
                new QFilter[] {new QFilter(HISTORY_BILL, "=", billId)}, "version");
        getModel().beginInit();
        getModel().deleteEntryData(getModifyEntryName());
        for (DynamicObject version : versions) {
            int row = getModel().createNewEntryRow(getModifyEntryName());
            for (String field : getShowFieldProp()) {
                if (getModel().getProperty(column(field)) != null) {
                    getModel().setValue(column(field), version.get(column(field)), row);
                }
            }
        }
        getModel().endInit();
        getModel().setDataChanged(dataChanged);
        getView().updateView(getModifyEntryName());
    }

    /** The modify entry's column of a shown field: the field without a ".id" suffix. */
    private static String column(String field) {
        return field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        DynamicObject row = getModel().getEntryRowEntity(getModifyEntryName(), evt.getRowIndex());
        if (row == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        if (Objects.equals(getClickVersion(), evt.getFieldName())) {
            parameter.setFormId(getView().getEntityId() + "_h");
            parameter.setPkId(row.get("h_id"));
            parameter.setCaption(getFormTitle().getLocaleValue());
            parameter.setCustomParam(BIZ_BILL_INFO, getBizBillInfo());
            parameter.setCustomParam(HIDDEN_BUTTONS, String.join(",", getHiddenButton()));
            getView().showForm(parameter);
        } else if (EmptyUtil.isNoEmpty(getClickApplyNo()) && getClickApplyNo().equals(evt.getFieldName())) {
            parameter.setFormId(getApplyBillEntity());
            parameter.setPkId(row.get("h_applyid"));
            getView().showForm(parameter);
        }
    }

    /** A version view: its buttons hidden, and what differs from the bill as it is now marked. */
    private void showVersion(String bizBillInfo) {
        String hidden = getView().getFormShowParameter().getCustomParam(HIDDEN_BUTTONS);
        if (EmptyUtil.isNoEmpty(hidden)) {
            getView().setVisible(false, hidden.split(","));
        }
        DynamicObject bill = (DynamicObject) SerializationUtils.deSerializeFromBase64(bizBillInfo);
        DynamicObject version = getModel().getDataEntity();
        for (IDataEntityProperty p : version.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!(p instanceof EntryProp) && !NO_COMPARE_PROPS.contains(name) && bill.containsProperty(name)
                    && !Objects.equals(plain(version.get(name)), plain(bill.get(name)))) {
                getView().updateControlMetadata(name, CHANGED);
            }
        }
        Map<String, String> tabPages = getEntryPropAndTabPage();
        for (Map.Entry<String, String> entry : getEntryNameAndEntryKey().entrySet()) {
            if (version.getDataEntityType().getProperty(entry.getKey()) != null
                    && !sameRows(version.getDynamicObjectCollection(entry.getKey()), bill.getDynamicObjectCollection(entry.getKey()), entry.getValue())) {
                getView().updateControlMetadata(entry.getKey(), CHANGED);
                if (tabPages.containsKey(entry.getKey())) {
                    getView().updateControlMetadata(tabPages.get(entry.getKey()), CHANGED);
                }
            }
        }
    }

    /** Whether each version row has a bill row of the same key with the same values, and the counts agree. */
    private static boolean sameRows(DynamicObjectCollection versionRows, DynamicObjectCollection billRows, String key) {
        if (versionRows.size() != billRows.size()) {
            return false;
        }
        Map<Object, DynamicObject> byKey = new HashMap<>();
        for (DynamicObject row : billRows) {
            byKey.put(plain(row.get(key)), row);
        }
        for (DynamicObject row : versionRows) {
            DynamicObject billRow = byKey.get(plain(row.get(key)));
            if (billRow == null) {
                return false;
            }
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (!NO_COMPARE_PROPS.contains(p.getName()) && !Objects.equals(plain(row.get(p.getName())), plain(billRow.get(p.getName())))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A value reduced for comparing: a record to its id, a number to its plain digits, blank or zero to null. */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            String digits = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            return "0".equals(digits) ? null : digits;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Date ? value : value.toString();
    }
}
