// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

/**
 * A map-backed data object that knows its entity type. Dotted paths ("org.id", "person.name") walk
 * referenced objects; a key stored with a dot (a column of a flat query row) is found first. A basedata
 * field holds the referenced DynamicObject; setting an id there loads that object from the store.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The field names that have a value or are declared by the entity type. */
    public java.util.Set<String> keys() {
        java.util.Set<String> keys = new java.util.LinkedHashSet<>(values.keySet());
        if (type != null) {
            type.getFields().forEach(p -> keys.add(p.getName()));
        }
        return keys;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        if (name.endsWith("_id") && type != null && type.getProperty(name) == null) {
            DynamicProperty reference = type.getProperty(name.substring(0, name.length() - 3));
            if (reference != null && reference.isReference()) {
                // "org_id" reads the id of the record the basedata field "org" points at (0 when none)
                Object referenced = get(reference.getName());
                return referenced instanceof DynamicObject ? ((DynamicObject) referenced).getPkValue() : 0L;
            }
        }
        // A name that is neither stored nor declared gives the default for its kind, or null, in
        // this stub; the platform's DynamicObject throws for a property its type does not have.
        return defaultValue(type == null ? null : type.getProperty(name), name);
    }

    private Object defaultValue(DynamicProperty property, String name) {
        String kind = property == null ? "" : property.getType();
        switch (kind) {
            case "entry":
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(Store.rowType(type, name), this);
                values.put(name, rows);
                return rows;
            case "localetext":
                LocaleString text = new LocaleString();
                values.put(name, text);
                return text;
            case "long":
            case "integer":
                return 0L;
            case "int":
                // an int field (Integer values) never holds null: it reads 0 until set
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property == null && name.endsWith("_id") && type != null) {
            DynamicProperty reference = type.getProperty(name.substring(0, name.length() - 3));
            if (reference != null && reference.isReference()) {
                // "org_id" sets the basedata field "org" by the referenced record's id.
                set(reference.getName(), value == null || Long.valueOf(0L).equals(value) ? null : value);
                return;
            }
        }
        if (value == null && property != null && ("entry".equals(property.getType()) || "mulbasedata".equals(property.getType()))) {
            // clearing an entry or a multi-basedata field empties its rows
            getDynamicObjectCollection(name).clear();
            return;
        }
        if (property != null && "basedata".equals(property.getType()) && value != null
                && !(value instanceof DynamicObject)) {
            value = Store.reference(property.getTarget(), value);
        } else if (property != null && "localetext".equals(property.getType()) && value instanceof String) {
            LocaleString text = getLocaleString(name);
            text.setLocaleValue((String) value);
            value = text;
        } else if (property != null && "int".equals(property.getType())) {
            value = value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        } else if (property != null && "nullableinteger".equals(property.getType()) && value != null) {
            // a nullable integer field holds an Integer (or null), whatever number it is given
            value = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        } else if (value instanceof DynamicObjectCollection && property != null) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        // Any name is stored here whether or not the type declares it, unlike the platform's
        // DynamicObject, which throws when its type lacks the property.
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            String text = ((LocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return String.valueOf(value);
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value != null && !(value instanceof DynamicObject)) {
            DynamicProperty property = type == null ? null : type.getProperty(name);
            return property == null ? null : Store.reference(property.getTarget(), value);
        }
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.rowType(type, name), this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        LocaleString text = new LocaleString();
        if (value != null) {
            text.setLocaleValue(value.toString());
        }
        values.put(name, text);
        return text;
    }

    /** The raw stored values, without the defaults that get() gives for unset fields. */
    public IDataStorage getDataStorage() {
        return property -> values.get(property.getName());
    }

    /** A deep copy: entry rows and texts are copied, referenced basedata objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.fromDatabase = fromDatabase;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    DynamicObject rowCopy = row.copy();
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
                value = rows;
            } else if (value instanceof LocaleString) {
                value = LocaleString.fromMap((LocaleString) value);
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
