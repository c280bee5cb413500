/*
 * Writes one audit row per call to the operate log entity. The row holds the business object,
 * operation name and description, together with the user, organisation and time taken from the
 * current request.
 */
package kd.hr.haos.business.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 操作日志：每次操作在日志表（haos_operatelog）插入一行，记下业务对象、操作名称、操作描述、
 * 当前用户、当前组织与操作时间。
 */
public class OperateLogUtil {

    /**
     * One shared helper bound to the log entity, reused by every call.
     */
    private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper("haos_operatelog");

    private OperateLogUtil() {
    }

    /**
     * 插入一行操作日志
     *
     * @param bizObjNumber  业务对象（表单或实体）编码
     * @param opName        操作名称
     * @param opDescription 操作描述
     */
    public static void addOperateLog(String bizObjNumber, String opName, String opDescription) {
        // The user and organisation come from the request context of the current thread, so this
        // must run inside a request.
        RequestContext context = RequestContext.get();
        DynamicObject log = LOG_HELPER.generateEmptyDynamicObject();
        log.set("bizobj", bizObjNumber);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("user", context.getCurrUserId());
        log.set("org", context.getOrgId());
        log.set("optime", new Date());
        // Saves immediately; each call is its own insert, with no batching.
        LOG_HELPER.saveOne(log);
    }
}
