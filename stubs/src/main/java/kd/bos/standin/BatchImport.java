// Stand-in of the host platform: the batch import of a form's records, driving its import plug-in and the form's plug-ins.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.form.impt.ImportDataSaveNew;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * The batch import of a form's records. The user starts it from a page (openStartPage: the start
 * page opens as that page's child) and may choose its mode there among the start page's two options:
 * radiofield chooses "new" (rows are added), radiofield1 "override" (rows update stored records), both
 * "overridenew" (does both); the user chooses an option by setting its field true on the start page's
 * model. The form's import plug-in (metadata batchimport.plugin=, a plain BatchImportPlugin when none)
 * gets the context (whose view is the start page; it may hide the options, as one that fixes the mode
 * does) and gives its default import type ("new", "override", "overridenew"), the key fields and the
 * fields offered as keys. The import runs in the mode the user chose among the options left visible,
 * in the plug-in's default type when none is chosen. A run of a file's rows (field to cell: text, a
 * boolean as "是"/"否", "true"/"false" or "1"/"0", a date as yyyy-MM-dd, a reference naming its record by number
 * or as {property: value}): the plug-in's beforeSave on the rows as read; the form (opened for the
 * import as the start page's child) and its plug-ins hear initImportData with the rows' source data
 * (a boolean as Boolean, a date as Date) and may refuse rows; each row left is converted (a reference
 * naming no record, current versions only where the entity has iscurrentversion, fails it), matched
 * with a stored record by the key fields (a match is updated by the row's fields; "new" refuses a
 * match, "override" a row without one; a new row gets an id), put into the form's model and heard by
 * afterImportData; the rows then go to the plug-in's save API, the option's variable importtype naming
 * the import type. What was refused or failed is logged per row index.
 */
public final class BatchImport {
    private static final String START_PAGE = "batchimport_start";
    private static final String BILL_FORM = "billformid";
    /** The start page's option of the mode "new". */
    private static final String NEW_OPTION = "radiofield";
    /** The start page's option of the mode "override". */
    private static final String OVERRIDE_OPTION = "radiofield1";

    /** What a run did. */
    public static final class Result {
        public final List<ImportBillData> billDatas = new ArrayList<>();
        public final ImportLogger logger = new ImportLogger();
        /** The records handed to the save API, in the file's order (the rows left). */
        public final List<DynamicObject> dataEntities = new ArrayList<>();
        public String importType;
        public List<ComboItem> keyFieldOptions;
        public ApiResult apiResult;
    }

    private BatchImport() {
    }

    /** The user starts the import of the form's records from this page: the start page opens as its child. */
    public static FormView openStartPage(FormView parent, String billFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(START_PAGE);
        parameter.setCustomParam(BILL_FORM, billFormId);
        parent.showForm(parameter);
        return Host.page(parameter.getPageId());
    }

    /** The user imports the rows of a file on the start page. */
    public static Result run(FormView start, List<JSONObject> rows) {
        String billFormId = (String) start.getFormShowParameter().getCustomParam(BILL_FORM);
        String entity = Store.entityOf(billFormId);
        DynamicObjectType type = Store.type(entity);
        BatchImportPlugin plugin = plugin(billFormId).setContext(RequestContext.get(), new ImportContext(start, billFormId),
                new ArrayList<>());
        Result result = new Result();
        result.importType = importType(start, plugin.getDefaultImportType());
        result.keyFieldOptions = plugin.getOverrideFieldsConfig();
        rows.forEach(row -> result.billDatas.add(new ImportBillData(new JSONObject(new LinkedHashMap<>(row)))));
        beforeSave(plugin, result);
        BaseShowParameter formParameter = new BaseShowParameter();
        formParameter.setFormId(billFormId);
        formParameter.setParentPageId(start.getPageId());
        FormView form = Host.open(formParameter);
        List<Map<String, Object>> sourceDataList = new ArrayList<>();
        result.billDatas.forEach(bill -> sourceDataList.add(sourceData(bill.getData(), type)));
        InitImportDataEventArgs init = new InitImportDataEventArgs(form, sourceDataList);
        form.fire(formPlugin -> formPlugin.initImportData(init));
        init.getCancelMessages().forEach((index, messages) -> messages.forEach(message -> result.logger.log(index, message)));
        String[] keys = plugin.getDefaultKeyFields().split(",");
        List<Integer> indexes = new ArrayList<>();
        List<DynamicObject> dataEntities = new ArrayList<>();
        List<Object> convertResults = new ArrayList<>();
        for (int i = 0; i < result.billDatas.size(); i++) {
            if (init.getCancelMessages().containsKey(i)) {
                continue;
            }
            JSONObject row = result.billDatas.get(i).getData();
            DynamicObject values = Store.newObject(entity);
            String error = convert(row, type, values);
            if (error != null) {
                indexes.add(i);
                dataEntities.add(null);
                convertResults.add(error);
                continue;
            }
            DynamicObject match = match(entity, values, keys);
            if (match != null && "new".equals(result.importType)) {
                result.logger.log(i, "exists: " + values.get(keys[0].trim()));
                continue;
            }
            if (match == null && "override".equals(result.importType)) {
                result.logger.log(i, "not found: " + values.get(keys[0].trim()));
                continue;
            }
            DynamicObject object = match != null ? match : values;
            if (match == null) {
                values.set("id", ID.genLongId());
            } else {
                row.keySet().stream().filter(key -> !"id".equals(key)).forEach(key -> match.set(key, values.get(key)));
            }
            form.setModel(new FormDataModel(object, change -> form.fire(formPlugin -> formPlugin.propertyChanged(change))));
            ImportDataEventArgs imported = new ImportDataEventArgs(form, sourceDataList.get(i));
            form.fire(formPlugin -> formPlugin.afterImportData(imported));
            indexes.add(i);
            dataEntities.add(form.getModel().getDataEntity());
            convertResults.add(null);
        }
        dataEntities.stream().filter(Objects::nonNull).forEach(result.dataEntities::add);
        AbstractOperateWebApi api = plugin.getSaveWebApi();
        api.setFormId(billFormId);
        if (api instanceof ImportDataSaveNew) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("importtype", result.importType);
            ((ImportDataSaveNew) api).setOption(option);
            ((ImportDataSaveNew) api).setRows(dataEntities.toArray(new DynamicObject[0]), convertResults.toArray());
        }
        result.apiResult = api.execute();
        log(result, indexes);
        return result;
    }

    /**
     * The mode the user chose on the start page among the options left visible: radiofield "new",
     * radiofield1 "override", both "overridenew"; the plug-in's default type when none is chosen.
     */
    private static String importType(FormView start, String defaultType) {
        boolean addNew = chosen(start, NEW_OPTION);
        boolean override = chosen(start, OVERRIDE_OPTION);
        return addNew && override ? "overridenew" : addNew ? "new" : override ? "override" : defaultType;
    }

    /** Whether the user chose this option: its field is true and the page does not hide it. */
    private static boolean chosen(FormView start, String option) {
        return !Boolean.FALSE.equals(start.visible.get(option))
                && Boolean.parseBoolean(String.valueOf(start.getModel().getValue(option)));
    }

    /** Logs the errors of the rows the save API reports unsuccessful. */
    @SuppressWarnings("unchecked")
    private static void log(Result result, List<Integer> indexes) {
        List<Map<String, Object>> saved = (List<Map<String, Object>>) result.apiResult.getData();
        for (int i = 0; saved != null && i < saved.size(); i++) {
            if (!Boolean.TRUE.equals(saved.get(i).get("success"))) {
                int index = indexes.get(i);
                ((List<OperateErrorInfo>) saved.get(i).get("data")).forEach(error -> result.logger.log(index, error.getMessage()));
            }
        }
    }

    private static BatchImportPlugin plugin(String billFormId) {
        String name = Store.metadata(billFormId).getProperty("batchimport.plugin", BatchImportPlugin.class.getName());
        try {
            return (BatchImportPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import plug-in " + name, e);
        }
    }

    /** The plug-in's beforeSave (a protected event of the plug-in's class). */
    private static void beforeSave(BatchImportPlugin plugin, Result result) {
        try {
            Method method = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            method.setAccessible(true);
            method.invoke(plugin, result.billDatas, result.logger);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row's source data: its cells, a boolean as Boolean and a date as Date. */
    private static Map<String, Object> sourceData(JSONObject row, DynamicObjectType type) {
        Map<String, Object> data = new LinkedHashMap<>();
        row.forEach((field, cell) -> {
            DynamicProperty property = type.getProperty(field);
            try {
                data.put(field, property == null || property.isReference() ? cell : value(property, cell));
            } catch (IllegalArgumentException e) {
                data.put(field, cell);
            }
        });
        return data;
    }

    /** Sets the row's values on the object; the reason when a reference names no record. */
    private static String convert(JSONObject row, DynamicObjectType type, DynamicObject object) {
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            DynamicProperty property = type.getProperty(cell.getKey());
            Object value = cell.getValue();
            if (property != null && property.isReference() && value != null && !"".equals(value)) {
                DynamicObject found = reference(property.getTarget(), value);
                if (found == null) {
                    return cell.getKey() + " " + value + " not found";
                }
                object.set(cell.getKey(), found);
            } else {
                try {
                    object.set(cell.getKey(), value(property, value));
                } catch (IllegalArgumentException e) {
                    return cell.getKey() + " " + value + ": " + e.getMessage();
                }
            }
        }
        return null;
    }

    /** The record a reference cell names: by number when it is text, else by its properties. */
    private static DynamicObject reference(String target, Object cell) {
        String refEntity = Store.entityOf(target);
        List<QFilter> filters = new ArrayList<>();
        if (cell instanceof Map) {
            ((Map<?, ?>) cell).forEach((property, value) -> filters.add(new QFilter(String.valueOf(property), QCP.equals, value)));
        } else {
            filters.add(new QFilter("number", QCP.equals, cell.toString()));
        }
        if (Store.type(refEntity).getProperty("iscurrentversion") != null) {
            filters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
        }
        List<DynamicObject> found = Store.query(refEntity, filters.toArray(new QFilter[0]), "id");
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored record whose key fields hold the row's values, or null (also when a key is empty). */
    private static DynamicObject match(String entity, DynamicObject values, String[] keys) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : keys) {
            Object value = values.get(key.trim());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value == null || value.toString().isEmpty()) {
                return null;
            }
            filters.add(new QFilter(key.trim(), QCP.equals, value.toString()));
        }
        List<DynamicObject> found = Store.query(entity, filters.toArray(new QFilter[0]), "id");
        return found.isEmpty() ? null : found.get(0);
    }

    private static final Set<String> TRUE_TEXTS = Set.of("是", "true", "1");

    private static Object value(DynamicProperty property, Object value) {
        return Store.cellValue(property, value, text -> TRUE_TEXTS.contains(text.trim()));
    }
}
