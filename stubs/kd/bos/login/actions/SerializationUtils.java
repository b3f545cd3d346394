// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

/** Writes an object as JSON text. */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
