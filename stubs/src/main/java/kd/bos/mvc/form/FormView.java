// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntryImport;
import kd.bos.standin.Host;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

/**
 * An open form. The host's part: it holds the model and the plug-ins, passes the user's actions on
 * to them (changeValue, click, selectF7, answerConfirm, invokeOperation, close) and keeps all that
 * it is asked to show, so that a run can read it.
 */
public class FormView implements IFormView, IBillView {
    /** An operation that must be confirmed leaves its question in its option under this name ... */
    private static final String CONFIRM_MESSAGE = "interactionconfirmmessage";
    /** ... and runs on once the option holds the answer under this one. */
    private static final String CONFIRM_RESULT = "interactionconfirmresult";
    protected final FormShowParameter parameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private FormDataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private boolean binding;

    /** What the view was asked to show: kind ("tip", "error", "success", "message", "confirm") and text. */
    public final List<String[]> shown = new ArrayList<>();
    public final List<ConfirmCallBackListener> confirmListeners = new ArrayList<>();
    private final Map<ConfirmCallBackListener, String> confirmCustomValues = new HashMap<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final List<IFormView> sentActions = new ArrayList<>();
    /** The actions sent to the client (IClientViewProxy.addAction): name and parameter. */
    public final List<Object[]> clientActions = new ArrayList<>();
    /** The controls asked to show their data again, in order; "" for the whole view. */
    public final List<String> updated = new ArrayList<>();
    /** The controls the plug-ins built at run time (loadCustomControlMetas), as their maps. */
    public final List<Map<String, Object>> customControls = new ArrayList<>();
    /** The control metadata sent to the client at run time (updateControlMetadata), by key. */
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public Object returnedData;
    public boolean closed;
    /** True when a plug-in cancelled the opening (preOpenForm): the form never opened; its message is in shown. */
    public boolean openCancelled;
    public String title;
    public OperationStatus status;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.status = parameter.getStatus();
    }

    public void setModel(FormDataModel model) {
        this.model = model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Calls an event on every plug-in, in their registered order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void put(Map<String, String> values) {
                pageCache.putAll(values);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return Store.entityOf(parameter.getFormId());
    }

    /** A control named in the form's metadata (controls.&lt;key&gt;=class); a basedata field gets a BasedataEdit. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, name -> {
            String type = Store.metadata(parameter.getFormId()).getProperty("controls." + name);
            DynamicProperty field = Store.type(getEntityId()).getProperty(name);
            if (type == null && field != null && field.isReference()) {
                type = BasedataEdit.class.getName();
            }
            if (type == null) {
                // a control built at run time: the plug-ins may give it
                OnGetControlArgs args = new OnGetControlArgs(this, name);
                fire(plugin -> plugin.onGetControl(args));
                if (args.getControl() != null) {
                    return args.getControl();
                }
            }
            Control control;
            try {
                control = type == null ? new Control() : (Control) Class.forName(type.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            control.setKey(name);
            control.setView(this);
            return control;
        });
    }

    /** Records that the whole view ("") was asked to show its data again, and binds the data again. */
    @Override
    public void updateView() {
        updated.add("");
        if (model != null && model.isInitialized()) {
            bindData();
        }
    }

    /** The plug-ins hear beforeBindData and afterBindData; an updateView while they bind binds nothing again. */
    public void bindData() {
        if (binding) {
            return;
        }
        binding = true;
        try {
            EventObject event = new EventObject(this);
            fire(plugin -> plugin.beforeBindData(event));
            fire(plugin -> plugin.afterBindData(event));
        } finally {
            binding = false;
        }
    }

    /** Records that a control was asked to show its data again. */
    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        // the view's status is the one that its show parameter tells
        this.status = status;
        parameter.setStatus(status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title.toString();
    }

    private void show(String kind, String text) {
        shown.add(new String[] {kind, text});
    }

    /** The texts shown of one kind, in order. */
    public List<String> shown(String kind) {
        List<String> texts = new ArrayList<>();
        shown.stream().filter(entry -> entry[0].equals(kind)).forEach(entry -> texts.add(entry[1]));
        return texts;
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    /** An unsuccessful result shows each error and its message as errors; a successful one its message as success. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            showSuccessNotification(result.getMessage());
            return;
        }
        result.getAllErrorOrValidateInfo().forEach(info -> showErrorNotification(info.getMessage()));
        if (result.getMessage() != null) {
            showErrorNotification(result.getMessage());
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        show("confirm", message);
        confirmListeners.add(listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** Shows the message (the detail when the message is empty) and keeps the custom value for the answer. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message == null || message.isEmpty() ? detail : message, options, listener);
        confirmCustomValues.put(listener, customValue);
    }

    /**
     * The user answers the last confirm: its listener's plug-in (or every plug-in) hears it. An
     * operation's own confirm (see invokeOperation) runs the operation again when the answer is yes.
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListeners.remove(confirmListeners.size() - 1);
        if (listener.getPlugin() instanceof Object[]) {
            Object[] pending = (Object[]) listener.getPlugin();
            if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) {
                OperateOption option = (OperateOption) pending[1];
                option.setVariableValue(CONFIRM_RESULT, CONFIRM_RESULT);
                invokeOperation((String) pending[0], option);
            }
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        event.setCustomVaule(confirmCustomValues.remove(listener));
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
        } else {
            fire(plugin -> plugin.confirmCallBack(event));
        }
    }

    /** The child form opened last by showForm. */
    public FormView lastShownView() {
        return Host.page(shownForms.get(shownForms.size() - 1).getPageId());
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        // custom parameters reach the client as JSON: a data object arrives as a JSONObject of its field values
        child.getCustomParams().replaceAll((key, value) -> value instanceof DynamicObject ? fieldValues((DynamicObject) value) : value);
        shownForms.add(child);
        Host.open(child);
    }

    private static com.alibaba.fastjson.JSONObject fieldValues(DynamicObject object) {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        for (String key : object.keys()) {
            Object value = object.get(key);
            if (!(value instanceof java.util.Collection)) {
                json.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof LocaleString ? value.toString() : value);
            }
        }
        return json;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedData = data;
    }

    /**
     * Closes the form: the plug-ins hear pageRelease, the lock the page holds (page cache
     * MUTEX_ENTITY_KEY, MUTEX_OBJ_ID, MUTEX_OPER_KEY) and those it took are released, and the parent's plug-in named by
     * the close callback hears it, with the returned data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            // a plug-in keeps the form open
            closed = false;
            return;
        }
        fire(plugin -> plugin.pageRelease(new EventObject(this)));
        if (pageCache.get("MUTEX_ENTITY_KEY") != null && pageCache.get("MUTEX_OBJ_ID") != null) {
            MutexHelper.release(pageCache.get("MUTEX_ENTITY_KEY"), pageCache.get("MUTEX_OPER_KEY"),
                    pageCache.get("MUTEX_OBJ_ID"));
        }
        // the locks that the page took end with it
        Store.query(MutexHelper.ENTITY, new QFilter[] {new QFilter("page", QCP.equals, getPageId())}, null)
                .forEach(lock -> Store.delete(MutexHelper.ENTITY, lock.getPkValue()));
        CloseCallBack callBack = parameter.getCloseCallBack();
        FormView parent = (FormView) getParentView();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnedData);
            for (AbstractFormPlugin plugin : new ArrayList<>(parent.plugins)) {
                if (callBack.getPlugin() == plugin || plugin.getClass().getName().equals(callBack.getPlugin())) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    /** The user changes a field: the model takes the value and the plug-ins hear of the change. */
    public void changeValue(String field, Object value) {
        model.setValue(field, value);
    }

    /**
     * The user imports entry rows from a file through the form's import operation (entry key to
     * rows); see EntryImport. Null when the operation was refused, else the event with the rejected rows.
     */
    public BeforeImportEntryEventArgs importEntry(String operateKey, Map<String, List<ImportEntryData>> source) {
        return EntryImport.run(this, operateKey, source);
    }

    /**
     * The user clicks an item of a toolbar: the plug-ins hear beforeItemClick and, unless one cancels
     * it, itemClick. Gives false when it was cancelled.
     */
    public boolean clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        act(() -> fire(plugin -> plugin.beforeItemClick(before)));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey);
        act(() -> fire(plugin -> plugin.itemClick(click)));
        return true;
    }

    /**
     * The host runs a user's action (a click, an item click, a tree action): a business error that a plug-in throws is
     * shown as an error notification and the page stays open.
     */
    public void act(Runnable action) {
        try {
            action.run();
        } catch (kd.bos.exception.KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void setBillStatus(BillOperationStatus billStatus) {
        this.status = OperationStatus.valueOf(billStatus.name());
    }

    /** The user clicks a control. */
    public void click(String key) {
        act(() -> getControl(key).click());
    }

    /** A custom control of the form sends an event (its name and arguments, often JSON): the plug-ins hear it. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs event = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(plugin -> plugin.customEvent(event));
    }

    /**
     * The user opens the selection list of a basedata field and picks the given records: the field's
     * listeners hear it before (and may narrow or cancel it), the value is set (an entry field's on the
     * entry's focus row), then they hear it after.
     */
    public BeforeF7SelectEvent selectF7(String field, Object... pickedIds) {
        BasedataEdit edit = getControl(field);
        DynamicProperty property = Store.type(getEntityId()).getProperty(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(property == null ? null : property.getTarget());
        list.setLookUp(true);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit,
                property == null ? new DynamicProperty(field, "", null) : property, list, 0);
        edit.fireBeforeF7Select(before);
        if (!before.isCancel() && pickedIds.length > 0) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : pickedIds) {
                rows.add(new ListSelectedRow(id));
            }
            model.setValue(field, pickedIds[0]);
            edit.fireAfterF7Select(new AfterF7SelectEvent(edit, rows));
        }
        return before;
    }

    /**
     * The user types text into a basedata field: the records whose number or name contain it are
     * looked up (the field's search filter), the field's listeners hearing it before with the source
     * method "getLookUpList". Gives the event with the filters they added.
     */
    public BeforeF7SelectEvent lookUpF7(String field, String text) {
        BasedataEdit edit = getControl(field);
        edit.setSearchFilter(new QFilter("number", QCP.like, "%" + text + "%")
                .or(new QFilter("name", QCP.like, "%" + text + "%")));
        DynamicProperty property = Store.type(getEntityId()).getProperty(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(property == null ? null : property.getTarget());
        list.setLookUp(true);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit,
                property == null ? new DynamicProperty(field, "", null) : property, list, 0);
        before.setSourceMethod("getLookUpList");
        edit.fireBeforeF7Select(before);
        return before;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The data an operation of this form runs on. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /**
     * Runs an operation as the host does: the plug-ins' beforeDoOperation (which may cancel it), the
     * operation with its op plug-ins and validators on the entity (an entry operation then changes the
     * rows of the form's grid), then afterDoOperation. Its errors are shown.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Operations.type(getEntityId(), parameter.getFormId(), operateKey);
        FormOperate operate = "donothing".equals(type)
                ? new Donothing(operateKey, option, this) : new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result;
        if ("close".equals(operateKey)) {
            close();
            result = new OperationResult();
        } else if ("refresh".equals(operateKey)) {
            refresh();
            result = new OperationResult();
        } else {
            result = Operations.execute(getEntityId(), parameter.getFormId(), operateKey, operationData(), option);
            if (result.isSuccess() && "save".equals(type)) {
                model.setDataChanged(false);
                setStatus(OperationStatus.EDIT);
            }
            if (result.isSuccess() && ("newentry".equals(type) || "deleteentry".equals(type))) {
                changeGridRows(type);
            }
        }
        if (!result.isSuccess() && option.containsVariable(CONFIRM_MESSAGE) && !option.containsVariable(CONFIRM_RESULT)) {
            showConfirm(option.getVariableValue(CONFIRM_MESSAGE), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(operateKey, new Object[] {operateKey, option}));
        }
        result.getAllErrorOrValidateInfo().forEach(info -> showErrorNotification(info.getMessage()));
        if (!result.isSuccess() && result.getMessage() != null) {
            showErrorNotification(result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /**
     * The effect of an entry operation on the form's grid (the control whose controls.&lt;key&gt; is an EntryGrid; its
     * key is the entry's): newentry adds a row to the entry, which the user is then on (the focus row, selected),
     * deleteentry deletes the grid's selected rows.
     */
    private void changeGridRows(String type) {
        for (String name : Store.metadata(parameter.getFormId()).stringPropertyNames()) {
            Control control = name.startsWith("controls.") ? getControl(name.substring("controls.".length())) : null;
            if (control instanceof EntryGrid) {
                EntryGrid grid = (EntryGrid) control;
                if ("newentry".equals(type)) {
                    grid.selectRows(model.createNewEntryRow(grid.getKey()));
                } else {
                    model.deleteEntryRows(grid.getKey(), grid.getSelectRows());
                    grid.selectRows();
                }
                return;
            }
        }
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : Host.page(parameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : Host.page(pageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    @Override
    public void refresh() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(model)) {
            return (T) model;
        }
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, param) -> clientActions.add(new Object[] {name, param});
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }
}
