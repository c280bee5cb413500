// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Message publishing: what is published is kept in a list that a run can read. */
public class HRProducerServiceHelper {
    private static final List<Map<String, Object>> PUBLISHED = new ArrayList<>();

    public static synchronized void publishAction(Map<String, Object> actionInfo) {
        PUBLISHED.add(actionInfo);
    }

    /** Stand-in only: the published action infos, oldest first (a copy). */
    public static synchronized List<Map<String, Object>> published() {
        return new ArrayList<>(PUBLISHED);
    }

    /** Stand-in only: forgets what was published. */
    public static synchronized void clearPublished() {
        PUBLISHED.clear();
    }
}
