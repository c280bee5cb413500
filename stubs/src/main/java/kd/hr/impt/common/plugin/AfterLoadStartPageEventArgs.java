// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

/** The import's start page has opened: its page id and the ext params (JSON text) the import carries. */
public class AfterLoadStartPageEventArgs {
    private final String pageId;
    private String extParams;

    public AfterLoadStartPageEventArgs(String pageId, String extParams) {
        this.pageId = pageId;
        this.extParams = extParams;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
