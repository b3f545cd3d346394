// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Drawing a bill from a source bill: the source bill's list is offered as a picker, and the chosen bill fills
 * the target form's head fields and entry rows of the same name, plus the head fields the conversion rule
 * botp/SOURCE-TARGET.properties (source field = target field) maps, without change events.
 */
public final class TmcBotpHelper {
    private static final List<String> SYSTEM_FIELDS = Arrays.asList("id", "billno", "billstatus", "billtype", "creator",
            "createtime", "modifier", "modifytime", "auditor", "auditdate");

    private TmcBotpHelper() {
    }

    public static void doBeforeDraw(IFormView view, String sourceEntity, String targetEntity, boolean isMultiSelect,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(sourceEntity);
        parameter.setFormId(sourceEntity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    public static void doDraw(IFormView view, String sourceEntity, String targetEntity, ListSelectedRowCollection rows) {
        DynamicObject source = DataStore.load(sourceEntity, rows.get(0).getPrimaryKeyValue());
        if (source == null) {
            return;
        }
        IDataModel model = view.getModel();
        Properties rule = rule(sourceEntity, targetEntity);
        model.beginInit();
        try {
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                String name = p.getName();
                if (p instanceof EntryProp && source.get(name) instanceof DynamicObjectCollection) {
                    drawRows(model, (EntryProp) p, (DynamicObjectCollection) source.get(name));
                } else if (!(p instanceof EntryProp) && !SYSTEM_FIELDS.contains(name) && source.containsProperty(name)) {
                    model.setValue(name, source.get(name));
                }
            }
            for (String sourceField : rule.stringPropertyNames()) {
                model.setValue(rule.getProperty(sourceField).trim(), source.get(sourceField));
            }
        } finally {
            model.endInit();
        }
        view.updateView();
    }

    private static void drawRows(IDataModel model, EntryProp entry, DynamicObjectCollection sourceRows) {
        model.deleteEntryData(entry.getName());
        for (DynamicObject sourceRow : sourceRows) {
            int row = model.createNewEntryRow(entry.getName());
            for (IDataEntityProperty f : entry.getDynamicCollectionItemPropertyType().getProperties()) {
                if (!"id".equals(f.getName()) && !"seq".equals(f.getName()) && sourceRow.containsProperty(f.getName())) {
                    model.setValue(f.getName(), sourceRow.get(f.getName()), row);
                }
            }
        }
    }

    private static Properties rule(String sourceEntity, String targetEntity) {
        Properties rule = new Properties();
        InputStream in = TmcBotpHelper.class.getClassLoader()
                .getResourceAsStream("botp/" + sourceEntity + "-" + targetEntity + ".properties");
        if (in != null) {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                rule.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read conversion rule " + sourceEntity + "-" + targetEntity, e);
            }
        }
        return rule;
    }
}
