// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The links between bills made by pushing one bill to another: records of botp_billtracker, each a source
 * bill (sentity, sbillid) and the target bill made from it (tentity, tbillid); and the conversion that fills
 * the target from the source.
 */
public final class BFTrackerServiceHelper {
    private static final List<String> SYSTEM_FIELDS = Arrays.asList("id", "billno", "billstatus", "billtype", "creator",
            "createtime", "modifier", "modifytime", "auditor", "auditdate");

    private BFTrackerServiceHelper() {
    }

    /** The ids of the bills made from these bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sentity", "=", entity).and(new QFilter("sbillid", "in", Arrays.asList(billIds)));
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "tentity,tbillid", filter.toArray())) {
            targets.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return targets;
    }

    /** Records that the target bill was made from the source bill. */
    public static void link(DynamicObject source, DynamicObject target) {
        DynamicObject link = DataStore.newObject("botp_billtracker");
        link.set("sentity", source.getDataEntityType().getName());
        link.set("sbillid", source.getPkValue());
        link.set("tentity", target.getDataEntityType().getName());
        link.set("tbillid", target.getPkValue());
        DataStore.save(link);
    }

    /**
     * Fills the target bill's model from a source bill, without change events: head fields and entry rows of the
     * same name, then the fields the conversion rule botp/SOURCE-TARGET.properties maps (source field = target
     * field). Only values the source holds are carried: an empty one leaves the target's as it is.
     */
    public static void convert(DynamicObject source, IDataModel model) {
        Properties rule = rule(source.getDataEntityType().getName(), model.getDataEntityType().getName());
        model.beginInit();
        try {
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                String name = p.getName();
                if (p instanceof EntryProp && source.get(name) instanceof DynamicObjectCollection) {
                    convertRows(model, (EntryProp) p, (DynamicObjectCollection) source.get(name));
                } else if (!(p instanceof EntryProp) && !SYSTEM_FIELDS.contains(name) && source.containsProperty(name)
                        && isSet(source.get(name))) {
                    model.setValue(name, source.get(name));
                }
            }
            for (String sourceField : rule.stringPropertyNames()) {
                if (isSet(source.get(sourceField))) {
                    model.setValue(rule.getProperty(sourceField).trim(), source.get(sourceField));
                }
            }
        } finally {
            model.endInit();
        }
    }

    /** The source rows replace the entry's when they hold fields of the entry. */
    private static void convertRows(IDataModel model, EntryProp entry, DynamicObjectCollection sourceRows) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty f : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            if (!"id".equals(f.getName()) && !"seq".equals(f.getName()) && !sourceRows.isEmpty()
                    && sourceRows.get(0).containsProperty(f.getName())) {
                fields.add(f.getName());
            }
        }
        if (fields.isEmpty()) {
            return;
        }
        model.deleteEntryData(entry.getName());
        for (DynamicObject sourceRow : sourceRows) {
            int row = model.createNewEntryRow(entry.getName());
            for (String field : fields) {
                if (isSet(sourceRow.get(field))) {
                    model.setValue(field, sourceRow.get(field), row);
                }
            }
        }
    }

    private static boolean isSet(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    private static Properties rule(String sourceEntity, String targetEntity) {
        Properties rule = new Properties();
        InputStream in = BFTrackerServiceHelper.class.getClassLoader()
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
