// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The links between bills made by pushing one bill to another: records of botp_billtracker, each a source
 * bill (sentity, sbillid) and the target bill made from it (tentity, tbillid).
 */
public final class BFTrackerServiceHelper {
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
}
