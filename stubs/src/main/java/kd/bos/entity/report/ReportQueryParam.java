// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/** What a report's query is run with: the custom parameters its form plug-ins set. */
public class ReportQueryParam {
    private Map<String, Object> customParam = new HashMap<>();

    /** The custom parameters; never null (empty before any is set). */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    /** Replaces the custom parameters. */
    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
