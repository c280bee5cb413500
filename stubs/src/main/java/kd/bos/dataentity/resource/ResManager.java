// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Gives the text it is handed; arguments fill its {0}, {1} ... places, or its %s places where it has those. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%s") && !text.contains("{0}")) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
