// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.standin.Store;

/**
 * Finds the records that reference basedata records: a stored record of any entity whose basedata or
 * multi-basedata field (or entry row field) points at one of them. Drafts (status A) count only when
 * draft references are asked for.
 */
public class BaseDataCheckRefrence {
    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** A result for each referenced id among the given ones. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> results = new HashMap<>();
        for (Object id : ids) {
            long pk = ((Number) id).longValue();
            String refEntity = null;
            for (String entity : Store.entities()) {
                for (DynamicObject record : Store.query(entity, null, null)) {
                    if ((draftValidReference || !"A".equals(record.getString("status"))) && refers(record, type.getName(), pk)) {
                        refEntity = entity;
                    }
                }
            }
            // an id that nothing references has no result (callers read a missing entry as unreferenced)
            if (refEntity != null) {
                results.put(id, new BaseDataCheckRefrenceResult(true, refEntity));
            }
        }
        return results;
    }

    private static boolean refers(DynamicObject record, String target, long pk) {
        for (DynamicProperty field : record.getDataEntityType().getFields()) {
            Object value = record.get(field.getName());
            if ("basedata".equals(field.getType()) && target.equals(field.getTarget()) && value instanceof DynamicObject
                    && ((DynamicObject) value).getLong("id") == pk) {
                return true;
            }
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    boolean picked = "mulbasedata".equals(field.getType()) && target.equals(field.getTarget())
                            && (row.getLong("fbasedataid.id") == pk || row.getLong("fbasedataid_id") == pk);
                    if (picked || refers(row, target, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
