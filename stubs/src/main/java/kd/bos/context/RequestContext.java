// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/** The current user, org and language of this thread's request; a run or test sets them. */
public class RequestContext {
    public static final String DEFAULT_LANG = "zh_CN";
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = 1L;
    private long orgId = 1L;
    private Lang lang = Lang.zh_CN;
    private final String requestId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getRequestId() {
        return requestId;
    }
}
