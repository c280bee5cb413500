/*
 * Reads an organization's special staffing rule from the haos system parameters as a map. It also
 * tracks which organizations have a resync running, using one key per organization in the haos app
 * cache. Dispatching a batch first marks every organization, then hands the organization ids and
 * start date to the job scheduler. The scheduler's completion callback clears those same marks.
 * isOrgSyncIng reads the same key, and the single-organization dispatch delegates to the batch
 * form.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;

/**
 * 员工占编信息同步。特殊编制规则是应用 haos 按组织体系管理组织设置的系统参数 staffspecialrule（JSON）；
 * "同步中"标记放在共享缓存中，同步任务开始时记下、结束时清除。
 */
public class SyncPersonStaffServiceImpl implements ISyncPersonStaffService {
    private static final String APP = "haos";
    private static final String SPECIAL_RULE_PARAM = "staffspecialrule";
    /**
     * The cache key is this prefix plus the organization id. Example: organization 100 gives
     * "haos_personstaff_syncing_100".
     */
    private static final String SYNC_TAG_PREFIX = "haos_personstaff_syncing_";

    @Override
    public Map<String, Object> getSystemParameterRule(Long orgId) {
        // A null organization skips the parameter lookup entirely.
        Object rule = orgId == null ? null : SystemParamServiceHelper.get(APP, orgId, SPECIAL_RULE_PARAM);
        // A value that is blank after trimming counts as unset, and a new empty map is returned.
        if (rule == null || rule.toString().trim().isEmpty()) {
            return new HashMap<>(8);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> ruleMap = JSONObject.parseObject(rule.toString(), Map.class);
        // A null parse result is replaced by an empty map, so callers never get null.
        return ruleMap == null ? new HashMap<>(8) : ruleMap;
    }

    @Override
    public boolean isOrgSyncIng(Long orgId) {
        // Only the key's presence matters; the stored "1" is never compared.
        return orgId != null && HRAppCache.get(APP).get(SYNC_TAG_PREFIX + orgId, String.class) != null;
    }

    @Override
    public void cacheSyncIngTag(Long orgId, boolean syncIng) {
        // A null orgId is not rejected; it builds the key that ends in "null".
        if (syncIng) {
            HRAppCache.get(APP).put(SYNC_TAG_PREFIX + orgId, "1");
        } else {
            HRAppCache.get(APP).remove(SYNC_TAG_PREFIX + orgId);
        }
    }

    @Override
    public void dispatchSyncSpecialRuleStaffTask(Long orgId, String taskName, CloseCallBack closeCallBack, IFormView view,
            Date startDate) {
        batchDispatchSyncSpecialRuleStaffTask(Collections.singletonList(orgId), taskName, closeCallBack, view, startDate);
    }

    /**
     * 任务参数为组织（orgids）及同步开始日期（startdate）；组织自发起时起标记为同步中，任务结束时清除
     */
    @Override
    public void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgIds, String taskName, CloseCallBack closeCallBack,
            IFormView view, Date startDate) {
        // Marks are set before dispatch, so isOrgSyncIng already reports true while the task is
        // being submitted.
        orgIds.forEach(orgId -> cacheSyncIngTag(orgId, true));
        Map<String, Object> params = new LinkedHashMap<>(4);
        // Passes a copy of the id list, so the task parameters do not share the caller's list.
        params.put("orgids", new ArrayList<>(orgIds));
        params.put("startdate", startDate);
        // The callback clears the marks for the same orgIds captured here and returns null.
        JobDispatcher.dispatch(taskName, params, taskParams -> {
            orgIds.forEach(orgId -> cacheSyncIngTag(orgId, false));
            return null;
        }, view, closeCallBack);
    }
}
