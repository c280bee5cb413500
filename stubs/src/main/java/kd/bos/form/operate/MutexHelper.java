// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.operate;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Network locks on records, kept in the store as entity "standin_mutex" (entity, objid, operation,
 * user, page, billno). A lock is refused while another user holds it; the same user takes it again,
 * except a strict request from another page than the holding one. Intent locks are on when the
 * parameter "intentlocks" of app "bos" (org 0) is true (SystemParameters).
 */
public class MutexHelper {
    public static final String ENTITY = "standin_mutex";

    public static boolean isOpenIntentLocks() {
        Object value = SystemParamServiceHelper.get("bos", 0L, "intentlocks");
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public static boolean require(MutexLockInfo info, StringBuilder errMsg) {
        return lock(info.getEntityKey(), info.getDataObjId(), info.getOperationKey(), info.getHolder(),
                info.isStrict(), info.getBillNo(), errMsg);
    }

    public static boolean require(String entityId, Object pkId, String operationKey, boolean isStrict,
            StringBuilder errMsg) {
        return lock(entityId, String.valueOf(pkId), operationKey, null, isStrict, null, errMsg);
    }

    public static boolean require(IFormView view, String entityId, Object pkId, String operationKey,
            boolean isStrict, StringBuilder errMsg) {
        return lock(entityId, String.valueOf(pkId), operationKey, view.getPageId(), isStrict, null, errMsg);
    }

    /** An intent lock for editing the record from the view: its key, or null when refused (errMsg says why). */
    public static String requireIntent(IFormView view, String entityId, String pkId, StringBuilder errMsg) {
        boolean locked = lock(entityId, pkId, "modify", view.getPageId(), true, null, errMsg);
        return locked ? entityId + "|" + pkId + "|modify" : null;
    }

    public static void release(String entityId, String operationKey, String pkId) {
        DynamicObject held = held(entityId, pkId, operationKey);
        if (held != null) {
            Store.delete(ENTITY, held.getPkValue());
        }
    }

    private static boolean lock(String entityId, String pkId, String operationKey, String page, boolean strict,
            String billNo, StringBuilder errMsg) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject held = held(entityId, pkId, operationKey);
        if (held != null) {
            boolean otherUser = held.getLong("user") != userId;
            boolean otherPage = strict && page != null && held.getString("page") != null
                    && !page.equals(held.getString("page"));
            if (otherUser || otherPage) {
                String what = held.getString("billno") == null ? pkId : held.getString("billno");
                errMsg.append(String.format("The record %s of %s is locked by user %d for %s.", what, entityId,
                        held.getLong("user"), operationKey));
                return false;
            }
            return true;
        }
        DynamicObject lock = Store.newObject(ENTITY);
        lock.set("entity", entityId);
        lock.set("objid", pkId);
        lock.set("operation", operationKey);
        lock.set("user", userId);
        lock.set("page", page);
        lock.set("billno", billNo);
        Store.save(lock);
        return true;
    }

    private static DynamicObject held(String entityId, String pkId, String operationKey) {
        QFilter filter = new QFilter("entity", QCP.equals, entityId);
        filter.and("objid", QCP.equals, pkId);
        filter.and("operation", QCP.equals, operationKey);
        List<DynamicObject> locks = Store.query(ENTITY, new QFilter[] {filter}, null);
        return locks.isEmpty() ? null : locks.get(0);
    }
}
