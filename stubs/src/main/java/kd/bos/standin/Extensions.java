// Stand-in of the host platform: the implementations registered for extension points.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the host's extension registry holds: by extension-point name, the implementation classes
 * registered (the way a deployed extension is registered). PluginProxy calls them after the default.
 */
public final class Extensions {
    private static final Map<String, List<Class<?>>> POINTS = new ConcurrentHashMap<>();

    private Extensions() {
    }

    /** Registers an implementation class for the extension point. */
    public static void register(String point, Class<?> implementation) {
        POINTS.computeIfAbsent(point, key -> new CopyOnWriteArrayList<>()).add(implementation);
    }

    /** Forgets every registration. */
    public static void clear() {
        POINTS.clear();
    }

    /** A new instance of each implementation registered for the point that is of the type. */
    public static <T> List<T> of(String point, Class<T> type) {
        List<T> plugins = new ArrayList<>();
        for (Class<?> implementation : POINTS.getOrDefault(point, new ArrayList<>())) {
            if (type.isAssignableFrom(implementation)) {
                try {
                    plugins.add(type.cast(implementation.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create extension " + implementation.getName(), e);
                }
            }
        }
        return plugins;
    }
}
