// Stand-in of the host platform: the links between bills made by pushing one from another, kept as
// "botp_bflink" records (sourceentity, sourceid, targetentity, targetid).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BFTrackerServiceHelper {

    /** The bills the target bills were made from, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject link : Store.load("botp_bflink", new QFilter[] {new QFilter("targetentity", "=", targetEntity),
            new QFilter("targetid", "in", targetIds)})) {
            sources.computeIfAbsent(link.getString("sourceentity"), k -> new HashSet<>()).add(link.getLong("sourceid"));
        }
        return sources;
    }
}
