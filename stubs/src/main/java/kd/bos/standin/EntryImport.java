// Stand-in of the host platform: imports entry rows read from a file into an open form.
package kd.bos.standin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * The host's entry import: the user starts the form's import operation (its beforeDoOperation may
 * refuse it), then the rows read from the file (entry key to rows) go to the plug-ins'
 * beforeImportEntry, which may change or drop rows and report rejected ones; the rows left are
 * appended to the entries named by their keys and the form is bound again.
 */
public final class EntryImport {

    private EntryImport() {
    }

    /** Runs an import; null when the operation was refused, else the event with the rejected rows. */
    public static BeforeImportEntryEventArgs run(FormView view, String operateKey, Map<String, List<ImportEntryData>> source) {
        if (!view.invokeOperation(operateKey).isSuccess()) {
            return null;
        }
        BeforeImportEntryEventArgs args = new BeforeImportEntryEventArgs(source);
        view.fire(plugin -> plugin.beforeImportEntry(args));
        for (Map.Entry<String, List<ImportEntryData>> entry : source.entrySet()) {
            for (ImportEntryData importRow : entry.getValue()) {
                DynamicObject row = view.getModel().getEntryEntity(entry.getKey()).addNew();
                for (Map.Entry<String, Object> cell : importRow.getData().entrySet()) {
                    if (!"rowNum".equals(cell.getKey()) && cell.getValue() != null) {
                        row.set(cell.getKey(), value(row.getDataEntityType().getProperty(cell.getKey()), cell.getValue()));
                    }
                }
            }
        }
        EventObject event = new EventObject(view);
        view.fire(plugin -> plugin.beforeBindData(event));
        view.fire(plugin -> plugin.afterBindData(event));
        return args;
    }

    /**
     * A reference cell is {"importprop": property, property: value}, or carries the record's "id"
     * once a plug-in has resolved it; the record is found by that property among the stored ones.
     */
    private static Object value(DynamicProperty property, Object cell) {
        if (!(cell instanceof Map) || property == null || property.getTarget() == null) {
            return cell;
        }
        Map<?, ?> reference = (Map<?, ?>) cell;
        if (reference.get("id") != null) {
            return Long.parseLong(reference.get("id").toString());
        }
        Object importProp = reference.get("importprop");
        List<DynamicObject> found = importProp == null ? List.of() : Store.query(property.getTarget(),
                new QFilter[] {new QFilter(importProp.toString(), QCP.equals, reference.get(importProp))}, null);
        return found.isEmpty() ? null : found.get(0).getPkValue();
    }
}
