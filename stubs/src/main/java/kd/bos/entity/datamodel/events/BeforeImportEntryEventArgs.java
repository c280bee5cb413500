// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.importentry.resolving.ImportEntryData;

/**
 * Raised before rows read from an import file are written into a form's entries. The source is a
 * map of entry key to the rows read for it; a plug-in may change or remove rows and report a
 * message per rejected file row.
 */
public class BeforeImportEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Map<Integer, String>> rowErrors = new LinkedHashMap<>();

    public BeforeImportEntryEventArgs(Map<String, List<ImportEntryData>> source) {
        super(source);
    }

    /** Records the message shown for a rejected row of the import file. */
    public void addRowError(String entryKey, int rowNum, String message) {
        rowErrors.computeIfAbsent(entryKey, key -> new LinkedHashMap<>()).put(rowNum, message);
    }

    /** Entry key to file row number to message, for every rejected row. */
    public Map<String, Map<Integer, String>> getRowErrors() {
        return rowErrors;
    }
}
