// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper.privacy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * The privacy center: which fields are shown desensitized (masked), from the records of
 * "privacy_field" in the store: entity (the business object's number), field, scene ("LIST", ...;
 * empty for every scene). A masked text keeps its first character, each other one becomes "*".
 */
public class PrivacyCenterServiceHelper {
    public static final String RULE_ENTITY = "privacy_field";

    private PrivacyCenterServiceHelper() {
    }

    /** True when a rule masks the field of the entity in the scene (any language). */
    public static boolean isDesensitizeField(String entityNumber, String field, String lang, String scene,
            Object option) {
        QFilter filter = new QFilter("entity", QCP.equals, entityNumber).and("field", QCP.equals, field);
        List<DynamicObject> rules = Store.query(RULE_ENTITY, new QFilter[] {filter}, null);
        return rules.stream().anyMatch(rule -> rule.getString("scene") == null || rule.getString("scene").isEmpty()
                || rule.getString("scene").equals(scene));
    }

    /** The value as shown: masked when a rule masks the field in the scene, else as given. */
    public static Object getDesensitizeValue(String entityNumber, String field, String lang, String scene,
            DynamicObject dataEntity, Object value) {
        if (value == null || !isDesensitizeField(entityNumber, field, lang, scene, null)) {
            return value;
        }
        String text = value.toString();
        return text.isEmpty() ? text : text.charAt(0) + "*".repeat(text.length() - 1);
    }
}
