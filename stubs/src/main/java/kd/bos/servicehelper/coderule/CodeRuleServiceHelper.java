// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Code rules as records of the stand-in entity bos_coderule, put into the store: bizobject (the entity
 * number the rule numbers), enable ("0" switches it off), modifiable (boolean), prefix, length (digits
 * of the sequence, 4 when unset). A rule numbers its entity from its own sequence (currentsn): prefix +
 * the zero-padded next value. Recycled numbers (kept on the rule in recycled, comma separated) are
 * handed out again first, smallest first. The org is not looked at.
 */
public class CodeRuleServiceHelper {
    private static final String RULE = "bos_coderule";

    public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
        return rule(entityNumber) != null;
    }

    public static boolean isModifiable(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entityNumber);
        return rule != null && rule.getBoolean("modifiable");
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return getBatchNumber(entityNumber, data, orgId, 1)[0];
    }

    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        DynamicObject rule = rule(entityNumber);
        if (rule == null) {
            throw new KDException("No code rule for " + entityNumber);
        }
        TreeSet<String> recycled = recycled(rule);
        int length = rule.getInt("length") > 0 ? rule.getInt("length") : 4;
        long sn = rule.getLong("currentsn");
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            if (!recycled.isEmpty()) {
                numbers[i] = recycled.pollFirst();
            } else {
                sn++;
                numbers[i] = prefix + String.format("%0" + length + "d", sn);
            }
        }
        rule.set("currentsn", sn);
        rule.set("recycled", String.join(",", recycled));
        Store.save(rule);
        return numbers;
    }

    public static synchronized boolean recycleBatchNumber(String entityNumber, DynamicObject[] data, String orgId,
            String[] numbers) {
        DynamicObject rule = rule(entityNumber);
        if (rule == null) {
            return false;
        }
        TreeSet<String> recycled = recycled(rule);
        recycled.addAll(Arrays.asList(numbers));
        rule.set("recycled", String.join(",", recycled));
        Store.save(rule);
        return true;
    }

    private static DynamicObject rule(String entityNumber) {
        QFilter filter = new QFilter("bizobject", "=", entityNumber);
        filter.and("enable", "!=", "0");
        List<DynamicObject> rules = Store.query(RULE, new QFilter[] {filter}, "id");
        return rules.isEmpty() ? null : rules.get(0);
    }

    private static TreeSet<String> recycled(DynamicObject rule) {
        String text = rule.getString("recycled");
        List<String> numbers = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            numbers.addAll(Arrays.asList(text.split(",")));
        }
        return new TreeSet<>(numbers);
    }
}
