// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Extensions;

/**
 * The plug-ins of an extension point: the default implementation, then every implementation
 * registered for the point's name (in the order registered).
 */
public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;
    private final String point;

    private PluginProxy(T defaultPlugin, Class<T> type, String point) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.point = point;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String point) {
        return new PluginProxy<>(defaultPlugin, type, point);
    }

    /** Calls each plug-in in turn (the default first); their answers, in that order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        for (T plugin : Extensions.of(point, type)) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
