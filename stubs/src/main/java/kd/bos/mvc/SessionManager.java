// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.standin.Host;

/** The current user's session: its open pages by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with this page id (its plug-ins are not called), or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : Host.page(pageId);
    }
}
