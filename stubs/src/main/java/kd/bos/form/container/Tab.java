// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.container;

/** A tab container of a form; one of its tab pages is the active one. */
public class Tab {
    private String currentTab;

    /** Makes the tab page with this key the active one. */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
