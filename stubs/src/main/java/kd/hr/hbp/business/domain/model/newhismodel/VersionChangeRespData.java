// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The objects one version change wrote for one entity: the new and changed versions, the current one
 * (iscurrentversion true) and the closed historical ones (false).
 */
public class VersionChangeRespData {
    private final String entityNumber;
    private final DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(String entityNumber, DynamicObject[] newDynamicObjects) {
        this.entityNumber = entityNumber;
        this.newDynamicObjects = newDynamicObjects;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }
}
