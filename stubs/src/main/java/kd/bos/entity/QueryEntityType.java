// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.standin.Store;

/**
 * A query entity (metadata queryentity=true): it reads the records of a main entity (main=) joined
 * with the rows of other entities (join.&lt;entity&gt;=&lt;field of the joined row&gt;:&lt;field of the
 * main record&gt;, the two holding the same id). A property "&lt;joined entity&gt;.&lt;field&gt;" is a field of
 * a joined row; any other property is the main record's (a leading "&lt;main entity&gt;." is dropped).
 */
public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }

    public String getMainEntity() {
        return Store.metadata(getName()).getProperty("main", getName()).trim();
    }

    /** The joined entities: entity to {field of its rows, field of the main record}. */
    public Map<String, String[]> getJoins() {
        Properties metadata = Store.metadata(getName());
        Map<String, String[]> joins = new LinkedHashMap<>();
        for (String key : metadata.stringPropertyNames()) {
            if (key.startsWith("join.")) {
                String[] fields = metadata.getProperty(key).trim().split(":", 2);
                joins.put(key.substring("join.".length()), new String[] {fields[0], fields.length > 1 ? fields[1] : "id"});
            }
        }
        return joins;
    }
}
