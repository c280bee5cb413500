/*
 * Reads and replays the logs of calls that push organisation changes to other applications. A log
 * row stores the target app, service, method and JSON parameters, so retryByLog can rebuild the
 * call. It then writes the outcome, status, retry count and time back to the same row. The success
 * flag follows the returned Map's success entry.
 */
package kd.hr.haos.business.util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 行政组织变动同步到其他领域（调用其他应用的异动统一接口）的调用日志（haos_synorgchangelog）。
 * <p>
 * 日志记录被调用的应用 appnumber、服务 servicename、方法 methodname 及参数 params（参数列表的 JSON），
 * 调用结果 result（JSON），同步状态 synstatus（1 成功，0 失败），重试次数 retrycount，最近调用时间 syntime。
 * 异动统一接口返回一个 Map，其 success 为 true 时表示全部变动已执行成功。
 */
public class SynOrgChangeToOtherDomainUtil {

    private static final String SYN_LOG_ENTITY = "haos_synorgchangelog";

    private static final String STATUS_SUCCESS = "1";

    private static final String STATUS_FAIL = "0";

    private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper(SYN_LOG_ENTITY);

    private SynOrgChangeToOtherDomainUtil() {
    }

    /**
     * 按主键查询调用日志，不存在时返回 null
     */
    public static DynamicObject querySynOrgChangeLog(Long logId) {
        // Loads by primary key through the shared helper for the log entity.
        return LOG_HELPER.loadDynamicObject(logId);
    }

    /**
     * 按日志中记录的服务、方法和参数重新调用，并把结果、状态、重试次数和调用时间记回日志
     *
     * @return 异动统一接口是否返回执行成功
     */
    public static boolean retryByLog(DynamicObject log) {
        // The parameters are rebuilt from the stored JSON list and passed positionally, in list
        // order.
        List<Object> params = SerializationUtils.fromJsonStringToList(log.getString("params"), Object.class);
        Object result = HRMServiceHelper.invokeHRMPService(log.getString("appnumber"), log.getString("servicename"),
                log.getString("methodname"), params.toArray());
        // Only a Map whose success entry is Boolean.TRUE counts. A string "true", a missing key or
        // a non-Map result all count as failure.
        boolean success = result instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) result).get("success"));
        log.set("synstatus", success ? STATUS_SUCCESS : STATUS_FAIL);
        log.set("result", SerializationUtils.toJsonString(result));
        // Counts every retry, successful or not.
        log.set("retrycount", log.getInt("retrycount") + 1);
        log.set("syntime", new Date());
        // If the remote call throws, this save is never reached and the log keeps its earlier
        // values.
        LOG_HELPER.saveOne(log);
        return success;
    }
}
