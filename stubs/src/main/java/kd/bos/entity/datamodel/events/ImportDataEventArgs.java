// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

/** Told to a form's plug-ins once a row of a batch import has been put into the model: the row's source data. */
public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
