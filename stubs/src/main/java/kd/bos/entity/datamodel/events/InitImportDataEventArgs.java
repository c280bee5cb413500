// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Told to a form's plug-ins before the rows of a batch import become records: the rows' source data
 * (field to value, a boolean as Boolean, a date as Date). A row given a cancel message is not imported.
 */
public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<String, Object>> sourceDataList;
    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /**
     * Refuses the row with this index in the source data list, with a message; rowNum and colNum point
     * at the cell of the file the message is about (0 when it is about the row).
     */
    public void addCancelMessage(int index, int rowNum, int colNum, String message) {
        cancelMessages.computeIfAbsent(index, key -> new ArrayList<>()).add(message);
    }

    /** Index of each refused row to its messages. */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
