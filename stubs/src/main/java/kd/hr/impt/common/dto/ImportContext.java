// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.dto;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One run of an import: its type ("new" adds rows whose key is not stored yet, "update" changes
 * stored ones, "overridenew" does both), the plug-ins' custom params (null until a plug-in sets them)
 * and whether rows must go to the store in the file's order (the stand-in submits them in that order
 * either way).
 */
public class ImportContext {
    private final String importtype;
    private ConcurrentHashMap<String, Object> customParams;
    private boolean enableSequenceInstore;

    public ImportContext(String importtype) {
        this.importtype = importtype;
    }

    public String getImporttype() {
        return importtype;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public boolean isEnableSequenceInstore() {
        return enableSequenceInstore;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        this.enableSequenceInstore = enableSequenceInstore;
    }
}
