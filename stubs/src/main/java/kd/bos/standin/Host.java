// Stand-in of the host platform: opens forms and lists by form id and calls their plug-ins in the host's order.
package kd.bos.standin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.mvc.report.ReportView;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Opens a form from its metadata file (metadata/&lt;formId&gt;.properties: entity=, plugins=, type=list
 * for a list, type=moblist for a mobile list, type=report for a report) and keeps the open pages by page id. The lifecycle: preOpenForm (a cancel there stops the opening), loadCustomControlMetas, initialize,
 * registerListener, then for a new record afterCreateNewData, for a stored one (pkId) loadData and
 * afterLoadData, then beforeBindData and afterBindData; a mobile list's grid then shows its first page.
 */
public final class Host {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final java.util.Set<String> GENERIC_LISTS = java.util.Set.of("bos_list", "bos_listf7");

    private Host() {
    }

    /** Opens a form or list by its form id with a plain show parameter. */
    public static FormView open(String formId) {
        String type = Store.metadata(formId).getProperty("type");
        boolean list = "list".equals(type) || "moblist".equals(type);
        FormShowParameter parameter = list ? new ListShowParameter() : new BaseShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    public static FormView open(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                && (parameter.getFormId() == null || GENERIC_LISTS.contains(parameter.getFormId()))) {
            // a list named only by the form of its records (or by the host's generic list, "bos_list",
            // an F7 list "bos_listf7") is known by that form id
            if ("bos_listf7".equals(parameter.getFormId())) {
                ((ListShowParameter) parameter).setLookUp(true);
            }
            parameter.setFormId(((ListShowParameter) parameter).getBillFormId());
        }
        String formId = parameter.getFormId();
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        String type = Store.metadata(formId).getProperty("type");
        boolean list = parameter instanceof ListShowParameter || "list".equals(type) || "moblist".equals(type);
        // a mobile list (type=moblist) and a report (type=report) have views of their own
        FormView view = "moblist".equals(type) ? new MobileListView(parameter)
                : list ? new ListView(parameter) : "report".equals(type) ? new ReportView(parameter) : new FormView(parameter);
        PAGES.put(parameter.getPageId(), view);
        String entity = Store.entityOf(formId);
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = null;
        if (pkId != null && !list) {
            data = Store.load(entity, Long.parseLong(pkId.toString()));
        }
        boolean isNew = data == null;
        if (isNew) {
            data = Store.newObject(entity);
            applyDefaults(entity, data);
            parameter.setStatus(list ? parameter.getStatus() : OperationStatus.ADDNEW);
        }
        FormDataModel model = new FormDataModel(data, change -> view.fire(plugin -> plugin.propertyChanged(change)));
        view.setModel(model);
        // a form and the list of its records may share one number: the list's plug-ins are then listplugins=
        String pluginsKey = list && Store.metadata(formId).containsKey("listplugins") ? "listplugins" : "plugins";
        for (String className : Store.metadata(formId).getProperty(pluginsKey, "").split(",")) {
            if (!className.trim().isEmpty()) {
                view.getPlugins().add(newPlugin(className.trim(), view));
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            // a plug-in cancelled the opening: the form does not open; its message (if any) is shown as a tip
            view.openCancelled = true;
            if (preOpen.getCancelMessage() != null) {
                view.showTipNotification(preOpen.getCancelMessage());
            }
            return view;
        }
        LoadCustomControlMetasArgs customControls = new LoadCustomControlMetasArgs(parameter);
        view.fire(plugin -> plugin.loadCustomControlMetas(customControls));
        view.customControls.addAll(customControls.getItems());
        view.status = parameter.getStatus();
        EventObject event = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(plugin -> plugin.registerListener(event));
        model.beginInit();
        if (isNew) {
            view.fire(plugin -> plugin.afterCreateNewData(event));
        } else {
            LoadDataEventArgs load = new LoadDataEventArgs(view);
            view.fire(plugin -> plugin.loadData(load));
            view.fire(plugin -> plugin.afterLoadData(event));
        }
        model.endInit();
        model.setInitialized(true);
        view.bindData();
        if (view instanceof MobileListView) {
            // a mobile list's grid then shows its first page
            ((MobileListView) view).bindList();
        }
        return view;
    }

    /**
     * A new record takes the defaults of its entity's metadata: default.&lt;field&gt;=value, "today"
     * giving the current date for a date field.
     */
    private static void applyDefaults(String entity, DynamicObject data) {
        Properties metadata = Store.metadata(entity);
        for (String key : metadata.stringPropertyNames()) {
            if (key.startsWith("default.")) {
                String value = metadata.getProperty(key).trim();
                data.set(key.substring("default.".length()),
                        "today".equals(value) ? HRDateTimeUtils.truncateDate(new Date()) : value);
            }
        }
    }

    private static AbstractFormPlugin newPlugin(String className, FormView view) {
        try {
            Class<?> type = Class.forName(className);
            AbstractFormPlugin plugin;
            try {
                plugin = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                // an org tree list template made for the list's org tree model: the form's metadata
                // orgtreemodel=<tree entity>,<main entity>,<history tree>,<tree cut to permissions>,<current date>
                String[] model = Store.metadata(view.getFormShowParameter().getFormId()).getProperty("orgtreemodel", "")
                        .split("\\s*,\\s*");
                plugin = (AbstractFormPlugin) type.getDeclaredConstructor(kd.hr.hbp.common.util.org.model.OrgTreeModel.class)
                        .newInstance(new kd.hr.hbp.common.util.org.model.OrgTreeModel(model[0].trim(), model.length > 1 ? model[1] : null,
                                model.length > 2 && Boolean.parseBoolean(model[2]), model.length > 3 && Boolean.parseBoolean(model[3]),
                                model.length > 4 && Boolean.parseBoolean(model[4])));
            }
            plugin.setView(view);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** The open form with this page id, or null. */
    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }
}
