// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The attachment server's stand-in: an attachment is a bos_attachment record of the store (formid, pkid,
 * attachkey, name, url, size), read back as the map a panel shows.
 */
public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pkId)).and("attachkey", "=", attachKey);
        for (DynamicObject a : QueryServiceHelper.matching("bos_attachment", new QFilter[] {filter}, null)) {
            Map<String, Object> map = new LinkedHashMap<>(a.values());
            map.remove("id");
            map.put("uid", String.valueOf(a.getPkValue()));
            attachments.add(map);
        }
        return attachments;
    }
}
