// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The field's caption. */
    LocaleString getDisplayName();
}
