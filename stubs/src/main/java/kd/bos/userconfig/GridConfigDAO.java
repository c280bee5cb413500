// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.GridConfigurationRow;

/** The current user's saved grid configurations, by form and entry. */
public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new ConcurrentHashMap<>();

    private static String key(String form, String entity) {
        return RequestContext.get().getCurrUserId() + "/" + form + "/" + entity;
    }

    /** Saves the columns for the form's entry, replacing what was saved before. */
    public void saveGridConfig(String form, String entity, List<GridConfigurationRow> rows) {
        CONFIGS.put(key(form, entity), new ArrayList<>(rows));
    }
}
