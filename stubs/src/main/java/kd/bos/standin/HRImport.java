// Stand-in of the host platform: the HR layer's import (start page, parse, convert, submit) driving its import plug-ins.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * An import is known by its start page form (metadata/&lt;startFormId&gt;.properties): plugins= the start
 * page's form plug-ins, import.entity= the entity the rows become, import.plugins= the import
 * plug-ins (each group is submitted with the entity's save unless they choose), import.key= the
 * fields that match a row with a stored record (default number; a reference compares ids, two empty
 * values are equal), import.ref.&lt;field&gt;= the base data a reference field is looked up in (default the
 * field's target; a form or query entity is read through its entity= key). A run: afterInitContext,
 * afterParseBillData per row, beforeValidate, then per reference field the records its values name
 * (current versions only for an entity with iscurrentversion) go through afterQueryRefBd; a row
 * naming a record not among them is refused; beforeLoadEntity gives the filters of the stored records
 * rows are matched with; a row matching one is "update" (skipped by a "new" import), else "new"
 * (skipped by an "update" import); the objects, in the file's order, go through
 * afterConvertDynamicObjects, and each group left, less its skipped rows, is submitted through
 * beforeCallOperation and the operation runner, the option's variable importtype naming the import type.
 */
public final class HRImport {
    private static final String EXT_PARAMS = "hrimport_extparams";

    /** What a run did: its rows, the rows refused (index in the file to reason) and per group what was submitted. */
    public static final class Result {
        public final ImportContext context;
        public final List<ImportBillData> billDatas = new ArrayList<>();
        public final Map<Integer, String> rowErrors = new LinkedHashMap<>();
        public final Map<String, DynamicObject[]> groups = new LinkedHashMap<>();
        public final Map<String, String> operations = new LinkedHashMap<>();
        public final Map<String, OperationResult> results = new LinkedHashMap<>();

        Result(ImportContext context) {
            this.context = context;
        }
    }

    private HRImport() {
    }

    /**
     * The user starts the import from a list or form: the start page opens as its child with its
     * custom params, then the import plug-ins hear afterLoadStartPage; the ext params they leave stay
     * with the page for the runs started there.
     */
    public static FormView openStartPage(FormView parent, String startFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(startFormId);
        parameter.getCustomParams().putAll(parent.getFormShowParameter().getCustomParams());
        parent.showForm(parameter);
        FormView start = Host.page(parameter.getPageId());
        AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs(start.getPageId(), null);
        plugins(startFormId).forEach(plugin -> plugin.afterLoadStartPage(args));
        if (args.getExtParams() != null) {
            start.getPageCache().put(EXT_PARAMS, args.getExtParams());
        }
        return start;
    }

    /** The ext params of the import started on this page, or null. */
    public static String extParams(FormView start) {
        return start.getPageCache().get(EXT_PARAMS);
    }

    /** The records the template's reference sheet lists for a base data: all of its entity's, as the plug-ins leave them. */
    public static DynamicObject[] templateRefData(FormView start, String baseDataName) {
        DynamicObject[] datas = Store.query(Store.entityOf(baseDataName), null, null).toArray(new DynamicObject[0]);
        AfterQueryRefBdEventArgs args = new AfterQueryRefBdEventArgs(baseDataName, datas, false, extParams(start));
        plugins(start.getFormShowParameter().getFormId()).forEach(plugin -> plugin.afterQueryRefBd(args));
        return args.getDatas();
    }

    /**
     * The user imports the rows of a file on the start page with an import type ("new", "update",
     * "overridenew"): each row holds the entity's fields, a reference as an object naming the record
     * by one property ({"number": "001"}), a date as yyyy-MM-dd.
     */
    public static Result run(FormView start, String importType, List<JSONObject> rows) {
        String startFormId = start.getFormShowParameter().getFormId();
        Properties metadata = Store.metadata(startFormId);
        String entity = metadata.getProperty("import.entity");
        String extParams = extParams(start);
        List<HRImportPlugin> plugins = plugins(startFormId);
        Result result = new Result(new ImportContext(importType));
        AfterInitContextArgs init = new AfterInitContextArgs(result.context);
        plugins.forEach(plugin -> plugin.afterInitContext(init));
        for (JSONObject row : rows) {
            JSONObject data = new JSONObject(new LinkedHashMap<>());
            data.put(entity, row);
            ImportBillData bill = new ImportBillData(data, entity);
            AfterParseBillDataEventArgs parse = new AfterParseBillDataEventArgs(bill, extParams);
            plugins.forEach(plugin -> plugin.afterParseBillData(parse));
            result.billDatas.add(bill);
        }
        BeforeValidateEventArgs validate = new BeforeValidateEventArgs(result.context, result.billDatas, extParams);
        plugins.forEach(plugin -> plugin.beforeValidate(validate));
        DynamicObjectType type = Store.type(entity);
        Map<String, DynamicObject[]> refDatas = queryReferences(startFormId, plugins, type, result.billDatas, extParams);
        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs();
        plugins.forEach(plugin -> plugin.beforeLoadEntity(load));
        List<DynamicObject> stored = Store.query(entity, load.getCommonFilters().toArray(new QFilter[0]), null);
        String[] keys = metadata.getProperty("import.key", "number").split(",");
        List<DynamicObject> objects = new ArrayList<>();
        for (int i = 0; i < result.billDatas.size(); i++) {
            ImportBillData bill = result.billDatas.get(i);
            DynamicObject values = Store.newObject(entity);
            JSONObject row = bill.getData().getJSONObject(entity);
            String error = convert(row, type, refDatas, values);
            if (error != null) {
                result.rowErrors.put(i, error);
                continue;
            }
            DynamicObject match = stored.stream().filter(one -> matches(one, values, keys)).findFirst().orElse(null);
            DynamicObject object = match != null ? match : values;
            if (match == null) {
                values.set("id", ID.genLongId());
            } else {
                row.keySet().stream().filter(key -> !"id".equals(key)).forEach(key -> match.set(key, values.get(key)));
            }
            bill.setOpType(match != null ? ("new".equals(importType) ? "skip" : "update")
                    : ("update".equals(importType) ? "skip" : "new"));
            bill.setPkId(object.getPkValue());
            objects.add(object);
        }
        Map<String, DynamicObject[]> converted = new LinkedHashMap<>();
        converted.put(entity, objects.toArray(new DynamicObject[0]));
        AfterConvertDynamicObjectsEventArgs convert = new AfterConvertDynamicObjectsEventArgs(result.context,
                result.billDatas, converted, extParams);
        plugins.forEach(plugin -> plugin.afterConvertDynamicObjects(convert));
        submit(plugins, entity, convert.getDynamicObjects(), result);
        return result;
    }

    private static void submit(List<HRImportPlugin> plugins, String entity, Map<String, DynamicObject[]> groups,
            Result result) {
        for (Map.Entry<String, DynamicObject[]> group : groups.entrySet()) {
            DynamicObject[] data = java.util.Arrays.stream(group.getValue()).filter(object -> result.billDatas.stream()
                    .noneMatch(bill -> "skip".equals(bill.getOpType()) && Objects.equals(bill.getPkId(), object.getPkValue())))
                    .toArray(DynamicObject[]::new);
            if (data.length == 0) {
                continue;
            }
            Map<String, String> submitOPs = new LinkedHashMap<>();
            submitOPs.put(entity, "save");
            BeforeCallOperationEventArgs call = new BeforeCallOperationEventArgs(group.getKey(), submitOPs);
            plugins.forEach(plugin -> plugin.beforeCallOperation(call));
            for (Map.Entry<String, String> op : submitOPs.entrySet()) {
                result.groups.put(group.getKey(), data);
                result.operations.put(group.getKey(), op.getValue());
                OperateOption option = OperateOption.create();
                option.setVariableValue("importtype", result.context.getImporttype());
                result.results.put(group.getKey(), Operations.execute(op.getKey(), op.getKey(), op.getValue(), data, option));
            }
        }
    }

    /** Per reference field that rows fill, the records of its base data that their values name, as the plug-ins leave them. */
    private static Map<String, DynamicObject[]> queryReferences(String startFormId, List<HRImportPlugin> plugins,
            DynamicObjectType type, List<ImportBillData> bills, String extParams) {
        Map<String, Map<String, List<Object>>> asked = new LinkedHashMap<>();
        for (ImportBillData bill : bills) {
            JSONObject row = bill.getData().getJSONObject(bill.getMainEntityId());
            for (String field : row == null ? java.util.Collections.<String>emptySet() : row.keySet()) {
                DynamicProperty property = type.getProperty(field);
                if (property != null && property.isReference() && row.get(field) instanceof Map) {
                    Map<?, ?> cell = (Map<?, ?>) row.get(field);
                    for (Map.Entry<?, ?> value : cell.entrySet()) {
                        asked.computeIfAbsent(field, key -> new LinkedHashMap<>())
                                .computeIfAbsent(String.valueOf(value.getKey()), key -> new ArrayList<>()).add(value.getValue());
                    }
                }
            }
        }
        Map<String, DynamicObject[]> refDatas = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<Object>>> field : asked.entrySet()) {
            String baseDataName = Store.metadata(startFormId).getProperty("import.ref." + field.getKey(),
                    type.getProperty(field.getKey()).getTarget());
            String refEntity = Store.entityOf(baseDataName);
            List<QFilter> filters = new ArrayList<>();
            field.getValue().forEach((prop, values) -> filters.add(new QFilter(prop, QCP.in, values)));
            if (Store.type(refEntity).getProperty("iscurrentversion") != null) {
                filters.add(new QFilter("iscurrentversion", QCP.equals, "1"));
            }
            DynamicObject[] datas = Store.query(refEntity, filters.toArray(new QFilter[0]), null).toArray(new DynamicObject[0]);
            AfterQueryRefBdEventArgs args = new AfterQueryRefBdEventArgs(baseDataName, datas, true, extParams);
            plugins.forEach(plugin -> plugin.afterQueryRefBd(args));
            refDatas.put(field.getKey(), args.getDatas() == null ? new DynamicObject[0] : args.getDatas());
        }
        return refDatas;
    }

    /** Sets the row's values on the object; the reason when a reference names no record. */
    private static String convert(JSONObject row, DynamicObjectType type, Map<String, DynamicObject[]> refDatas,
            DynamicObject object) {
        for (String field : row == null ? java.util.Collections.<String>emptySet() : row.keySet()) {
            Object value = row.get(field);
            DynamicProperty property = type.getProperty(field);
            if (property != null && property.isReference() && value instanceof Map) {
                Map<?, ?> cell = (Map<?, ?>) value;
                DynamicObject found = null;
                for (DynamicObject candidate : refDatas.getOrDefault(field, new DynamicObject[0])) {
                    if (cell.entrySet().stream().allMatch(entry -> Objects.equals(String.valueOf(entry.getValue()),
                            candidate.getString(String.valueOf(entry.getKey()))))) {
                        found = candidate;
                        break;
                    }
                }
                if (found == null) {
                    return field + " " + cell.values() + " not found";
                }
                object.set(field, found);
            } else {
                object.set(field, value(property, value));
            }
        }
        return null;
    }

    private static Object value(DynamicProperty property, Object value) {
        return Store.cellValue(property, value, text -> "1".equals(text) || Boolean.parseBoolean(text));
    }

    private static boolean matches(DynamicObject stored, DynamicObject row, String[] keys) {
        boolean named = false;
        for (String key : keys) {
            Object rowValue = key(row.get(key.trim()));
            named |= rowValue != null;
            if (!Objects.equals(key(stored.get(key.trim())), rowValue)) {
                return false;
            }
        }
        return named;
    }

    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    /** The import plug-ins of the start page, created once for an event or a run. */
    private static List<HRImportPlugin> plugins(String startFormId) {
        List<HRImportPlugin> plugins = new ArrayList<>();
        for (String name : Store.metadata(startFormId).getProperty("import.plugins", "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugins.add((HRImportPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create import plug-in " + name, e);
                }
            }
        }
        return plugins;
    }
}
