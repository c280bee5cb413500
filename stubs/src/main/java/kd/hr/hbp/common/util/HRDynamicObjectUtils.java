// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Copies of the HR layer's data objects. */
public class HRDynamicObjectUtils {

    /** Copies every value the source holds (its id too) onto the target; entry rows and texts are copied. */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    /** As copy(source, target), leaving out the ignored fields. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (String key : source.keys()) {
            Object value = source.getDataStorage().getLocalValue(new DynamicProperty(key, "", null));
            if (value == null || ignoreKeys.contains(key)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew(), Collections.emptySet());
                }
            } else if (value instanceof LocaleString) {
                target.set(key, LocaleString.fromMap((LocaleString) value));
            } else {
                target.set(key, value);
            }
        }
    }
}
