// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.common.billversion;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * The modify-info tab of a bill that changes another one: the bill is compared with the record it changes
 * (getCommPareInfo), and each head field and entry row that differs becomes a row of the modify entry (field,
 * before, after). The tab is shown when there is a record to compare with, and filled when it is selected.
 */
public abstract class AbstractShowModifyTabEdit extends AbstractTmcBillEdit implements TabSelectListener {
    private static final List<String> NO_COMPARE_PROPS = Arrays.asList("id", "seq", "billno", "billstatus", "creator",
            "createtime", "modifier", "modifytime", "auditor", "auditdate");

    protected abstract String getTabProp();

    protected abstract String getModifyTabProp();

    protected abstract String getModifyEntryProp();

    protected abstract String getModifyEntryFieldProp();

    protected abstract String getModifyEntryBeforeProp();

    protected abstract String getModifyEntryAfterProp();

    /** Entry name to the field that pairs its rows with the compared record's rows. */
    protected abstract Map<String, String> getEntryPropAndEntryKey();

    /** The record the bill is compared with, or null when there is none. */
    protected abstract DynamicObject getCommPareInfo();

    /** Adds the bill's own entry changes to the list of modify rows. */
    protected void setLoadEntryLists(List<Map<String, Object>> entryLists) {
    }

    /** The name of a combo value of the field, or null to take the caption of the field's combo item. */
    protected Object getComboEditValue(String key, String value) {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(getTabProp());
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(getCommPareInfo() != null, getModifyTabProp());
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        if (getModifyTabProp().equals(e.getTabKey())) {
            showModifyInfo();
        }
    }

    /** Fills the modify entry with the differences between the bill and the compared record. */
    protected void showModifyInfo() {
        boolean dataChanged = this.getModel().getDataChanged();
        this.getModel().deleteEntryData(getModifyEntryProp());
        DynamicObject compare = getCommPareInfo();
        if (compare == null) {
            return;
        }
        DynamicObject bill = this.getModel().getDataEntity();
        List<Map<String, Object>> modifyList = new ArrayList<>();
        compareFields(bill, compare, null, modifyList);
        List<Map<String, Object>> entryLists = new ArrayList<>();
        for (Map.Entry<String, String> entry : getEntryPropAndEntryKey().entrySet()) {
            compareEntry(bill, compare, entry.getKey(), entry.getValue(), entryLists);
        }
        setLoadEntryLists(entryLists);
        modifyList.addAll(entryLists);
        this.getModel().beginInit();
        for (Map<String, Object> modify : modifyList) {
            int row = this.getModel().createNewEntryRow(getModifyEntryProp());
            for (String field : new String[]{getModifyEntryFieldProp(), getModifyEntryBeforeProp(), getModifyEntryAfterProp()}) {
                this.getModel().setValue(field, modify.get(field), row);
            }
        }
        this.getModel().endInit();
        this.getModel().setDataChanged(dataChanged);
        this.getView().updateView(getModifyEntryProp());
    }

    /** A modify row for each field both records hold whose values differ; rowName names the entry row, if any. */
    private void compareFields(DynamicObject current, DynamicObject before, String rowName, List<Map<String, Object>> modifyList) {
        DynamicObjectType beforeType = before.getDataEntityType();
        for (IDataEntityProperty prop : current.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (prop instanceof EntryProp || NO_COMPARE_PROPS.contains(name) || !beforeType.getProperties().containsKey(name)) {
                continue;
            }
            Object after = current.get(name);
            Object old = before.get(name);
            if (!Objects.equals(AbstractBillVersionTabEdit.plain(after), AbstractBillVersionTabEdit.plain(old))) {
                String caption = prop.getDisplayName().toString();
                modifyList.add(modifyRow(rowName == null ? caption : rowName + "." + caption,
                        display(prop, old), display(prop, after)));
            }
        }
    }

    /** Rows paired by the key field: changed fields of a pair, rows added and rows removed. */
    private void compareEntry(DynamicObject bill, DynamicObject compare, String entryName, String keyField,
            List<Map<String, Object>> entryLists) {
        IDataEntityProperty entryProp = bill.getDataEntityType().getProperty(entryName);
        if (entryProp == null) {
            return;
        }
        String entryCaption = entryProp.getDisplayName().toString();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
        List<DynamicObject> beforeRows = new ArrayList<>(compare.getDynamicObjectCollection(entryName));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject beforeRow = findRow(beforeRows, keyField, row.get(keyField));
            String rowName = ResManager.loadKDString("%1$s第%2$s行", "AbstractShowModifyTabEdit_0", "tmc-fbp-formplugin",
                    entryCaption, i + 1);
            if (beforeRow == null) {
                entryLists.add(modifyRow(ResManager.loadKDString("%s(新增)", "AbstractShowModifyTabEdit_1",
                        "tmc-fbp-formplugin", rowName), null, null));
            } else {
                beforeRows.remove(beforeRow);
                compareFields(row, beforeRow, rowName, entryLists);
            }
        }
        for (DynamicObject beforeRow : beforeRows) {
            entryLists.add(modifyRow(ResManager.loadKDString("%s(删除)", "AbstractShowModifyTabEdit_2",
                    "tmc-fbp-formplugin", entryCaption), display(null, beforeRow.get(keyField)), null));
        }
    }

    private static DynamicObject findRow(List<DynamicObject> rows, String keyField, Object key) {
        if (AbstractBillVersionTabEdit.plain(key) == null) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (Objects.equals(AbstractBillVersionTabEdit.plain(row.get(keyField)), AbstractBillVersionTabEdit.plain(key))) {
                return row;
            }
        }
        return null;
    }

    private Map<String, Object> modifyRow(String field, Object before, Object after) {
        Map<String, Object> modify = new HashMap<>(4);
        modify.put(getModifyEntryFieldProp(), field);
        modify.put(getModifyEntryBeforeProp(), before);
        modify.put(getModifyEntryAfterProp(), after);
        return modify;
    }

    /** A value as the modify entry shows it: a record by name, a combo value by name, a date as yyyy-MM-dd. */
    private String display(IDataEntityProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object name = ref.get("name") != null ? ref.get("name") : ref.get("number");
            return String.valueOf(name != null ? name : ref.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (prop instanceof FieldProp && "combo".equals(((FieldProp) prop).getType())) {
            Object name = getComboEditValue(prop.getName(), value.toString());
            if (name == null) {
                ComboEdit combo = this.getControl(prop.getName());
                for (ComboItem item : combo == null ? new ArrayList<ComboItem>() : combo.getComboItems()) {
                    if (value.toString().equals(item.getValue())) {
                        name = item.getCaption().toString();
                    }
                }
            }
            return String.valueOf(name != null ? name : value);
        }
        return value.toString();
    }
}
