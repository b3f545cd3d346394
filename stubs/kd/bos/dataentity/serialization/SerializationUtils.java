// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

/**
 * Writes objects as JSON text and reads them back; a record travels as Base64 text (its values, its entry
 * rows, and its references by entity and id, read back live from the store).
 */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object obj) {
        return Base64.getEncoder().encodeToString(tree((DynamicObject) obj).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public static Object deSerializeFromBase64(String text) {
        return record(JSON.parseObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8)), null);
    }

    private static JSONObject tree(DynamicObject obj) {
        JSONObject values = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = obj.get(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(tree(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = new JSONObject().fluentPut("ref", ref.getDataEntityType().getName()).fluentPut("id", ref.getPkValue());
            } else if (v instanceof Date) {
                v = new JSONObject().fluentPut("date", ((Date) v).getTime());
            } else if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) {
                v = v.toString();
            }
            values.put(e.getKey(), v);
        }
        return new JSONObject().fluentPut("entity", obj.getDataEntityType().getName()).fluentPut("values", values);
    }

    private static DynamicObject record(JSONObject tree, DynamicObject into) {
        DynamicObject obj = into != null ? into : DataStore.newObject(tree.getString("entity"));
        JSONObject values = tree.getJSONObject("values");
        for (String name : values.keySet()) {
            Object v = values.get(name);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) v) {
                    record(((JSONObject) row), rows.addNew());
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("ref")) {
                obj.set(name, DataStore.find(((JSONObject) v).getString("ref"), ((JSONObject) v).get("id")));
            } else if (v instanceof JSONObject) {
                obj.set(name, new Date(((JSONObject) v).getLongValue("date")));
            } else {
                obj.set(name, v instanceof BigDecimal || !(v instanceof Number) ? v : ((Number) v).longValue());
            }
        }
        return obj;
    }
}
