// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.impt.ImportDataSaveNew;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.standin.Store;

/**
 * A plug-in of the batch import of a form's records (registered on the form: batchimport.plugins=).
 * The import gives it its context, asks it for the import type, the key fields that match a row with
 * a stored record and the fields the user may choose among for that, lets it change the rows before
 * they are converted (beforeSave) and saves them through its save API.
 */
public class BatchImportPlugin {
    private ImportContext context;

    /** Takes the import's context; the import goes on with the plug-in given back. */
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.context = ctx;
        return this;
    }

    /** "new" adds rows, "override" updates stored records, "overridenew" does both. */
    public String getDefaultImportType() {
        return "new";
    }

    /** The fields (comma separated) that match a row with a stored record. */
    public String getDefaultKeyFields() {
        return "number";
    }

    /** The fields offered to match rows with stored records: the text fields of the form's entity. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicProperty property : Store.type(Store.entityOf(context.getBillFormId())).getFields()) {
            if ("text".equals(property.getType()) || "localetext".equals(property.getType())) {
                items.add(new ComboItem(new LocaleString(property.getName()), property.getName()));
            }
        }
        return items;
    }

    /** The API that saves the rows: the entity's "save". */
    public AbstractOperateWebApi getSaveWebApi() {
        AbstractOperateWebApi api = new ImportDataSaveNew();
        api.setOperationNumber("save");
        return api;
    }

    /** The rows as read from the file, before they are converted into records. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
