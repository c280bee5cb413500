// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Reads design metadata. A form's metadata is its bos_formmeta record (number: the form id, name:
 * the form's name); its id is that record's id.
 */
public class MetadataDao {
    private static final String FORM_META = "bos_formmeta";

    private MetadataDao() {
    }

    /** The id of the form's metadata, or null when the form has none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        List<DynamicObject> metas = Store.query(FORM_META, new QFilter[] {new QFilter("number", QCP.equals, number)}, null);
        return metas.isEmpty() ? null : String.valueOf(metas.get(0).getPkValue());
    }

    /** The metadata of this id, or null. */
    public static Object readMeta(String id, MetaCategory category) {
        DynamicObject meta = id == null ? null : Store.load(FORM_META, Long.parseLong(id));
        if (meta == null) {
            return null;
        }
        Object name = meta.get("name");
        return new FormMetadata(meta.getString("number"),
                name instanceof LocaleString ? (LocaleString) name : new LocaleString(name == null ? null : name.toString()));
    }
}
