// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * An open mobile list (metadata type=moblist). Its grid (billlistap) shows its first page when the
 * list opens and on each refresh (bindList); the user types into its search box (searchText).
 */
public class MobileListView extends ListView {
    /** The page the grid showed last. */
    public DynamicObjectCollection page;

    public MobileListView(FormShowParameter parameter) {
        super(parameter);
    }

    /**
     * The grid shows its first page (the list's query, a page of its page rows) and tells its
     * listeners that it has (BillList after-bind listeners).
     */
    public DynamicObjectCollection bindList() {
        BillList billList = getControl("billlistap");
        page = loadPage(0, billList.getPageRow());
        billList.fireAfterBindData();
        return page;
    }

    /**
     * The user types into the search box: the plug-ins hear it (mobileSearchTextChange); unless one
     * cancels it, the list shows its rows again. Gives false when it was cancelled.
     */
    public boolean searchText(String text) {
        MobileSearchTextChangeEvent event = new MobileSearchTextChangeEvent(this, text);
        fire(plugin -> {
            if (plugin instanceof AbstractMobListPlugin) {
                ((AbstractMobListPlugin) plugin).mobileSearchTextChange(event);
            }
        });
        if (event.isCancel()) {
            return false;
        }
        refresh();
        return true;
    }

    /** The list is shown again: its grid shows its first page again. */
    @Override
    public void refresh() {
        super.refresh();
        bindList();
    }
}
