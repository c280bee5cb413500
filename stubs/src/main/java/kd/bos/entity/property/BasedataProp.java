// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

/** A basedata field: its value is a record of the target entity. */
public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String target) {
        super(name, "basedata", target);
    }

    /** The type of the referenced records. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return Store.type(getTarget());
    }
}
