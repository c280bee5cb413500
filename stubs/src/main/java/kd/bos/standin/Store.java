// Stand-in of the host platform: the in-memory data store behind the query and save helpers.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Objects by entity number and id. What is stored is never handed out: loads and queries return
 * copies, and only a save changes the store. Entity types come from metadata/&lt;number&gt;.properties.
 */
public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Properties> METADATA = new ConcurrentHashMap<>();

    private Store() {
    }

    /** The entities that have stored objects. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    /** Forgets every stored object and empties the SQL tables (a run or test starts from an empty store). */
    public static void clear() {
        DATA.clear();
        Sql.clear();
    }

    /**
     * The metadata of a form or entity: every module's file of that number, merged; empty when none ships.
     * A number of a family of forms made per classification ("haos_customorole_ab", the forms
     * "haos_customorole_&lt;prefix&gt;") that has no file of its own takes the family's file
     * ("haos_customorole_.properties").
     */
    public static Properties metadata(String number) {
        return METADATA.computeIfAbsent(number, key -> {
            Properties properties = new Properties();
            String name = key;
            while (true) {
                try {
                    java.util.Enumeration<java.net.URL> files = Store.class.getClassLoader().getResources("metadata/" + name + ".properties");
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                int cut = name.lastIndexOf('_', name.length() - 2);
                if (!properties.isEmpty() || cut < 0) {
                    return properties;
                }
                name = name.substring(0, cut + 1);
            }
        });
    }

    /** The entity that a form edits: its metadata's entity= key, else the number itself. */
    public static String entityOf(String formId) {
        return metadata(formId).getProperty("entity", formId);
    }

    public static DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, key -> buildType(key, metadata(key), "fields."));
    }

    /** The row type of an entry or multi-basedata field of an entity. */
    public static DynamicObjectType rowType(DynamicObjectType parent, String field) {
        if (parent == null) {
            return new DynamicObjectType(field);
        }
        String root = rootName(parent.getName());
        String path = parent.getName().equals(root) ? field : parent.getName().substring(root.length() + 1) + "." + field;
        return TYPES.computeIfAbsent(root + "#" + path,
                key -> buildType(root + "#" + path, metadata(root), "fields." + path + "."));
    }

    private static String rootName(String typeName) {
        int hash = typeName.indexOf('#');
        return hash < 0 ? typeName : typeName.substring(0, hash);
    }

    private static DynamicObjectType buildType(String name, Properties metadata, String prefix) {
        DynamicObjectType type = name.indexOf('#') < 0 ? MainEntityType.create(name, metadata) : new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", "long", null));
        for (String key : metadata.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
                String[] kind = metadata.getProperty(key).trim().split(":", 2);
                DynamicProperty property = "basedata".equals(kind[0]) && kind.length > 1
                        ? new BasedataProp(key.substring(prefix.length()), kind[1])
                        : new DynamicProperty(key.substring(prefix.length()), kind[0], kind.length > 1 ? kind[1] : null);
                // caption.<field> (caption.<entry>.<field> for an entry's row) names the field's caption
                property.setDisplayName(metadata.getProperty("caption." + key.substring("fields.".length())));
                type.addProperty(property);
            }
        }
        return type;
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    /** The stored object that a basedata field points at, or a bare object holding only the id. */
    public static DynamicObject reference(String entity, Object id) {
        long pk = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString());
        DynamicObject stored = entity == null ? null : load(entity, pk);
        if (stored == null) {
            stored = new DynamicObject(entity == null ? new DynamicObjectType("") : type(entity));
            stored.set("id", pk);
        }
        return stored;
    }

    /** The objects of an entity; a form's number reads those of the entity it edits (entityOf). */
    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entityOf(entity), key -> new LinkedHashMap<>());
    }

    /** Saves a copy of the object; a new object and its new entry rows get ids first. */
    public static synchronized DynamicObject save(DynamicObject object) {
        String entity = rootName(object.getDataEntityType().getName());
        assignIds(object);
        DynamicObject stored = object.copy();
        stored.setFromDatabase(true);
        object.setFromDatabase(true);
        table(entity).put(object.getLong("id"), stored);
        Sql.write(entity, stored);
        return object;
    }

    /** Gives a new object and its new entry rows their ids, as the host does before an operation's plug-ins run. */
    public static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", ID.genLongId());
        }
        for (String key : object.keys()) {
            DynamicProperty property = object.getDataEntityType().getProperty(key);
            if (property != null && "entry".equals(property.getType())) {
                for (DynamicObject row : object.getDynamicObjectCollection(key)) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(((Number) id).longValue());
        Sql.delete(entity, ((Number) id).longValue());
    }

    public static synchronized DynamicObject load(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : refreshed(stored.copy());
    }

    /** Copies of the stored objects of an entity that pass every filter, in the given order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        String entryOf = metadata(entity).getProperty("entryof");
        if (entryOf != null) {
            result.addAll(entryRows(entryOf, metadata(entity).getProperty("parent"), filters));
        }
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject copy = refreshed(stored.copy());
            if (QFilter.matchesAll(filters, copy)) {
                result.add(copy);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return result;
    }

    /**
     * An entry entity (metadata entryof=&lt;entity&gt;.&lt;entry&gt;, parent=&lt;field&gt;) is queried as the entry's
     * rows of the stored objects, each row's parent field holding (a copy of) its object.
     */
    private static List<DynamicObject> entryRows(String entryOf, String parentField, QFilter[] filters) {
        String[] parts = entryOf.trim().split("\\.", 2);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(parts[0]).values()) {
            DynamicObject parent = refreshed(stored.copy());
            for (DynamicObject row : parent.getDynamicObjectCollection(parts[1])) {
                row.set(parentField, reference(parts[0], parent.getPkValue()));
                if (QFilter.matchesAll(filters, row)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Basedata values are read anew from the store, so a reference shows the referenced object as now saved. */
    private static DynamicObject refreshed(DynamicObject object) {
        for (String key : object.keys()) {
            DynamicProperty property = object.getDataEntityType().getProperty(key);
            if (property == null) {
                continue;
            }
            if ("basedata".equals(property.getType()) && object.get(key) instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) object.get(key);
                Map<Long, DynamicObject> target = property.getTarget() == null ? null : DATA.get(property.getTarget());
                DynamicObject current = target == null ? null : target.get(ref.getLong("id"));
                if (current != null) {
                    object.set(key, current.copy());
                }
            } else if ("entry".equals(property.getType())) {
                object.getDynamicObjectCollection(key).forEach(Store::refreshed);
            }
        }
        return object;
    }

    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(QFilter.valueOf(a, words[0]), QFilter.valueOf(b, words[0]));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return comparator;
    }

    /** Flat rows of the selected columns ("id, name, org.id", "x as y"), their type knowing the columns; a basedata column gives its id. */
    public static DynamicObjectCollection rows(List<DynamicObject> objects, String selectFields) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("row"), null);
        List<String[]> columns = new ArrayList<>();
        for (String column : selectFields.split(",")) {
            String[] words = column.trim().split("\\s+((?i)as\\s+)?");
            if (!words[0].isEmpty()) {
                columns.add(new String[] {words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
            }
        }
        // the rows' type knows its columns (by their names in the rows)
        columns.forEach(column -> rows.getDynamicObjectType().addProperty(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(column[1], "", null)));
        for (DynamicObject object : objects) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (String[] column : columns) {
                Object value = object.get(column[0]);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof kd.bos.dataentity.entity.LocaleString) {
                    value = value.toString();
                }
                row.set(column[1], value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * An imported cell's value as the field's type needs it: dates from yyyy-MM-dd texts, numbers from texts,
     * booleans from texts that the importer counts as true; other values as they are.
     */
    public static Object cellValue(DynamicProperty property, Object value, java.util.function.Predicate<String> isTrue) {
        if (property == null || value == null) {
            return value;
        }
        switch (property.getType()) {
            case "date":
                try {
                    return value instanceof String ? new java.text.SimpleDateFormat("yyyy-MM-dd").parse((String) value) : value;
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("not a date: " + value, e);
                }
            case "boolean":
                return value instanceof Boolean ? value : isTrue.test(value.toString());
            case "long":
                return Long.parseLong(value.toString());
            case "integer":
                return Integer.parseInt(value.toString());
            case "decimal":
                return new java.math.BigDecimal(value.toString());
            default:
                return value;
        }
    }
}
