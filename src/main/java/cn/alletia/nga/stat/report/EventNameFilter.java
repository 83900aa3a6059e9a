/*
 * Fixed set of event names used to decide whether an event name is recognised.
 */
package cn.alletia.nga.stat.report;

import java.util.HashMap;
import java.util.Map;

public final class EventNameFilter {

    private final static Map<String, Integer> eventNames = new HashMap<String, Integer>();

    static {
        eventNames.put("active", 2);
        eventNames.put("setup", 2);
        eventNames.put("fetch_fail", 2);
        eventNames.put("fetch_success", 2);
        eventNames.put("", 2);
        eventNames.put("click", 2);
        eventNames.put("download", 2);
        eventNames.put("close", 2);
        eventNames.put("click", 2);
        eventNames.put("load_ad_success", 2);
        eventNames.put("load_ad_fail", 2);
        eventNames.put("download_fail", 2);
        eventNames.put("download_success", 2);
        eventNames.put("init_fail", 2);
        eventNames.put("init_success", 2);
    }

    /**
     * Only key presence matters, not the stored value; a null name gives false, because HashMap
     * allows a null lookup.
     */
    public static boolean isKnownEvent(String eventName) {
        return eventNames.get(eventName) != null;
    }
}
