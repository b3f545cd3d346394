// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

/** Sets fields without firing their change events, and keeps and checks which fields must be filled. */
public final class TmcViewInputHelper {
    private TmcViewInputHelper() {
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value);
        view.updateView(key);
    }

    /** Clears fields of an entry row without firing their change events. */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String[] keys) {
        for (String key : keys) {
            setValWithoutDataChanged(model, key, null, row);
            view.updateView(key);
        }
    }

    public static void registerMustInput(IFormView view, String... keys) {
        registerMustInput(view, true, keys);
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            if (edit != null) {
                edit.setMustInput(mustInput);
            }
        }
    }

    /** Whether every field given holds a value; the first empty one is named in a tip when showTip is set. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean showTip, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                if (showTip) {
                    IDataEntityProperty property = model.getProperty(key);
                    String name = property == null ? key : property.getDisplayName().toString();
                    view.showTipNotification(ResManager.loadKDString("请填写%s。", "TmcViewInputHelper_0", "tmc-fbp-common", name));
                }
                return false;
            }
        }
        return true;
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /** Replaces an entry's rows with these values (field by name), without change events; clearOld empties it first. */
    public static void batchFillEntity(String entry, AbstractFormDataModel model, List<Map<String, Object>> dataList,
            boolean clearOld) {
        model.beginInit();
        try {
            if (clearOld) {
                model.deleteEntryData(entry);
            }
            for (Map<String, Object> data : dataList) {
                model.createNewEntryRow(entry, data);
            }
        } finally {
            model.endInit();
        }
    }
}
