// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The log of an import: the messages about the rows of the file (by their index in it). */
public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();

    /** Logs a message about the row with this index. */
    public void log(int rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, key -> new ArrayList<>()).add(message);
    }

    /** Row index to its messages, for every row something was logged about. */
    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}
