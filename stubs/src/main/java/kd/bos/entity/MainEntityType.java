// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a main entity (a form's data, a basedata or a bill), as the store builds it from its
 * metadata (caption= its caption, billno= the bill number field of a bill).
 */
public class MainEntityType extends DynamicObjectType {
    private String caption;

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * A bill entity type when the metadata names the bill number field (billno=), a basedata entity type for
     * basedata=true, a query entity type for queryentity=true, else a plain main entity type.
     */
    public static MainEntityType create(String name, Properties metadata) {
        String billNo = metadata.getProperty("billno");
        MainEntityType type = billNo != null ? new BillEntityType(name, billNo.trim())
                : "true".equals(metadata.getProperty("basedata")) ? new BasedataEntityType(name)
                : "true".equals(metadata.getProperty("queryentity")) ? new QueryEntityType(name) : new MainEntityType(name);
        type.caption = metadata.getProperty("caption");
        return type;
    }

    /** The entity's caption, else its number. */
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? getName() : caption);
    }
}
