// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Told to a list's plug-ins once for each page of rows, before its cells are packaged (packageData). */
public class BeforePackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
