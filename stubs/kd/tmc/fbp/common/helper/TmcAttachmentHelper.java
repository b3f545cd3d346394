// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.DataStore;

/** Copies attachments of one bill for another form: each copy gets its own uid and names the new form. */
public final class TmcAttachmentHelper {
    private TmcAttachmentHelper() {
    }

    public static List<Map<String, Object>> copyAttachment(List<Map<String, Object>> attachments, String formId) {
        List<Map<String, Object>> copies = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> copy = new LinkedHashMap<>(attachment);
            copy.put("uid", String.valueOf(DataStore.newId()));
            copy.put("formid", formId);
            copy.remove("pkid");
            copies.add(copy);
        }
        return copies;
    }
}
