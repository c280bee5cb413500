// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * A form plug-in: the host creates it for its form, hands it the view and calls these events in
 * its order (initialize, registerListener, afterCreateNewData or afterLoadData, beforeBindData,
 * afterBindData; then propertyChanged, operations, callbacks ... as the user acts).
 */
public abstract class AbstractFormPlugin implements ClickListener {
    private IFormView view;

    /** Called by the host when it creates the plug-in. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The plug-in's class name (as a close or confirm callback names it). */
    public String getPluginName() {
        return getClass().getName();
    }

    /** Before the form opens: the plug-in may change its show parameter (status, caption). */
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    /** Listens to the clicks on these controls (click). */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getView().getControl(key).addClickListener(this);
        }
    }

    /** Before the form is laid out: controls built at run time go into e.getItems(). */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    /** A control the form's metadata doesn't hold is asked for: e.setControl gives it. */
    public void onGetControl(OnGetControlArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    /** A stored record is loaded into the form (before afterLoadData). */
    public void loadData(LoadDataEventArgs e) {
    }

    public void afterLoadData(EventObject e) {
    }

    /** A toolbar item is clicked. */
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * Asks to hear of the clicks on the items of these toolbars; the stand-in tells every plug-in of
     * its form of an item click (beforeItemClick, then itemClick), so nothing needs keeping here.
     */
    public void addItemClickListeners(String... toolbarKeys) {
    }

    /** A toolbar item is about to be clicked; setCancel stops the click. */
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    /** The form is about to close. */
    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    /** A custom control of the form sent an event (its key, name and arguments). */
    public void customEvent(CustomEventArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void pageRelease(EventObject e) {
    }

    /** Rows read from an entry import file, before they are written into the entries. */
    public void beforeImportEntry(BeforeImportEntryEventArgs e) {
    }

    /** The rows of a batch import of the form's records, before they become records. */
    public void initImportData(InitImportDataEventArgs e) {
    }

    /** A row of a batch import has been put into the model (getDataEntity). */
    public void afterImportData(ImportDataEventArgs e) {
    }
}
