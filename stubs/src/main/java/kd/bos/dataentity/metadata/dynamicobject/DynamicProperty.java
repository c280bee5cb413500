// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity: its name, its type (text, date, basedata, entry, ...) and, for references, the target entity. */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String target;
    private String displayName;

    public DynamicProperty(String name, String type, String target) {
        this.name = name;
        this.type = type;
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The referenced entity of a basedata field, or the row type name of an entry. */
    public String getTarget() {
        return target;
    }

    /** The caption given in the metadata (caption.&lt;field&gt;=), else the field name. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isReference() {
        return "basedata".equals(type) || "mulbasedata".equals(type);
    }
}
