// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container of a form; one of its tab pages is the active one. */
public class Tab extends Control {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    /** Makes the tab page with this key the active one: the listeners hear it selected. */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(tabSelectListeners).forEach(listener -> listener.tabSelected(event));
    }

    /** The key of the active tab page, null before one is active. */
    public String getCurrentTab() {
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The user selects a tab page: it becomes the active one and the listeners hear it. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
    }
}
