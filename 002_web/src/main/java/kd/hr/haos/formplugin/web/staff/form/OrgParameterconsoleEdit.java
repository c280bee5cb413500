/*
 * Keeps a special staffing-rule policy in step with the rule saved on the organization parameter
 * page. On save, beforeItemClick compares the org's current rule with the edited one. When they
 * differ and no sync is running, it creates the new policy, writes its id into the rule JSON, sets
 * the in-sync tag and deletes the old policy. The ruleChange field carries that decision to
 * itemClick, which then starts a batch sync task or clears the tag. closedCallBack receives the
 * task's result and reports success.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.haos.business.domain.service.impl.staff.StaffProjectServiceImpl;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class OrgParameterconsoleEdit extends HRDataBaseEdit implements OrgStaffConstants {

	private static final Log logger = LogFactory.getLog(OrgParameterconsoleEdit.class);

	/**
	 * Service instances are created per plugin instance. beforeItemClick and itemClick share them.
	 */
	private IStaffProjectService staffProjectService = new StaffProjectServiceImpl();
	private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

	/**
	 * The action id that links the sync task's close callback back to closedCallBack.
	 */
	private static final String TASKCLOSEBACK = "taskcloseback";

	/**
	 * Set in beforeItemClick and read in itemClick during the same save click.
	 */
	private boolean ruleChange = false;

	@Override
	public void initialize() {
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (!HRStringUtils.equals("save", itemKey)) {
			return;
		}

		// Any cancel raised in here stops the save, and itemClick then does not get the save.
		this.handleSpecialRulePolicy(evt);
	}

	/**
	 * 获取参数设置项信息
	 * @return
	 */
	private DynamicObject getConfigDyn() {
		IFormView parameterView = this.getView().getViewNoPlugin(this.getPageCache().get("TabParaSettings_PageId"));
		IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
		return parameterModel.getDataEntity();
	}


	/**
	 * 处理特殊编制规则
	 * @param evt
	 */
	private void handleSpecialRulePolicy(BeforeItemClickEvent evt) {
		Long orgId = getOrgId();
		// The org's current rule. A missing "rule" key reads as an empty string, so "no rule"
		// compares equal to an empty new rule.
		Map<String, Object> specialRuleFormSys = syncPersonStaffService.getSystemParameterRule(orgId);
		String oldSpeicalRule = specialRuleFormSys.getOrDefault("rule","").toString();

		DynamicObject newConfigDyn = this.getConfigDyn();
		String newSpecialRuleStr = newConfigDyn.getString("staffspecialrule");
		//noinspection unchecked
		Map<String,Object> newRuleMap = (Map<String, Object>) JSONObject.parseObject(newSpecialRuleStr,Map.class);
		if (newRuleMap == null) {
			//创建一个新的规则MAP
			newRuleMap = Maps.newHashMapWithExpectedSize(8);
		}

		// A rule stored for another org is discarded. For example, {"org":123,"rule":"x"} edited
		// under org 456 compares "123" with "456", the map is cleared and the new rule becomes "".
		// A missing org key reads as "0".
		String ruleOrg = String.valueOf(newRuleMap.getOrDefault("org", 0L));
		//如果规则不是当前组织的规则，清空规则MAP
		if(!HRStringUtils.equals(ruleOrg,String.valueOf(orgId))) {
			newRuleMap.clear();
		}

		String newSpecialRule = newRuleMap.getOrDefault("rule","").toString();
		// Policies and sync are touched only when the rule text actually changed.
		if(!HRStringUtils.equals(oldSpeicalRule,newSpecialRule)) {
			// A change is refused while an earlier sync for this org is still marked as running.
			boolean sync = syncPersonStaffService.isOrgSyncIng(orgId);
			if (sync) {
				evt.setCancel(true);
				String msg = ResManager.loadKDString("上一次不占编规则修改未完成同步，请稍后再试", "OrgParameterconsoleEdit_0", "hrmp-haos-formplugin", new Object[0]);
				this.getView().showTipNotification(msg);
				return;
			}
			//规则修改了
			ruleChange = true;

			//先新增编制规则
			if(newRuleMap.size() !=0) {
				Long newPolicyId = staffProjectService.addPolicy(newRuleMap);
				if (newPolicyId == null || newPolicyId.longValue() == 0L) {
					evt.setCancel(true);
					String msg = ResManager.loadKDString("修改不占编规则失败，请稍后再试", "OrgParameterconsoleEdit_3", "hrmp-haos-formplugin", new Object[0]);
					this.getView().showTipNotification(msg);
					return;
				} else {
					//保存时，记忆新ID
					newRuleMap.put("policyid", newPolicyId);
					// Writing the id back into the parameter entity makes the saved parameter
					// carry the new policy id.
					newConfigDyn.set("staffspecialrule", JSONObject.toJSONString(newRuleMap));
				}
			}

			//缓存为同步中
			syncPersonStaffService.cacheSyncIngTag(orgId,true);

			//删除旧编制规则
			staffProjectService.delPolicy(Long.valueOf(specialRuleFormSys.getOrDefault("policyid", 0L).toString()));
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		if (HRStringUtils.equals(itemKey, "save")) {
			Long orgId = this.getOrgId();

			// The task syncs from the first day of the current year and returns through
			// TASKCLOSEBACK.
			if (ruleChange) {
				//特殊编制规则有调整，启动同步任务
				String taskName = String.format(Locale.ROOT, ResManager.loadKDString("[批量同步]-%s-员工占编信息", "OrgParameterconsoleEdit_1", "hrmp-haos-formplugin", new Object[0]), this.getOrgName());
				Date firstDayOfCurYear = OrgDateTimeUtil.getFirstDayOfCurYear();
				syncPersonStaffService.dispatchSyncSpecialRuleStaffTask(orgId, taskName, new CloseCallBack(this,TASKCLOSEBACK), this.getView(),firstDayOfCurYear);
			} else {
				//取消同步中缓存
				syncPersonStaffService.cacheSyncIngTag(orgId,false);
			}
		}
	}

	/**
	 * 获取当前编辑的主数据的组织id
	 * @return
	 */
	private Long getOrgId() {
		// Returns 0 when the org field is empty rather than null.
		return Optional.ofNullable(this.getModel()
				.getDataEntity()
				.getDynamicObject("orgfield"))
				.map(it -> it.getLong("id"))
				.orElse(0L);
	}

	/**
	 * 获取当前编辑的主数据的组织名称
	 * @return
	 */
	private String getOrgName() {
		return Optional.ofNullable(this.getModel()
				.getDataEntity()
				.getDynamicObject("orgfield"))
				.map(it -> it.getString("name"))
				.orElse("");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Other closing child views are ignored.
		if (HRStringUtils.equals(closedCallBackEvent.getActionId(), TASKCLOSEBACK)) {
			this.taskCallBack(closedCallBackEvent.getReturnData());
		}
	}


	/**
	 * 同步任务回调处理
	 * @param returnData
	 */
	private void taskCallBack(Object returnData) {
		// Each guard below returns silently. A message appears only for a Map with a non-blank
		// "taskinfo", a finished task, and data that parses with success true.
		if (!(returnData instanceof Map)) {
			return;
		}
		//noinspection unchecked
		Map<String, Object> result = (Map<String, Object>) returnData;
		String taskInfoStr = (String) result.get("taskinfo");
		if (HRStringUtils.isBlank(taskInfoStr)) {
			return;
		}

		TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
		if (!taskInfo.isTaskEnd()) {
			return;
		}

		String data = taskInfo.getData();
		//noinspection unchecked
		Map<Object, Object> dataMap = (Map<Object, Object>) JSONObject.parseObject(data, Map.class);
		if (dataMap == null) {
			return;
		}

		// A null or false success shows nothing.
		Boolean success = (Boolean) dataMap.get("success");
		if (success != null && success) {
			String msg = ResManager.loadKDString("[批量同步]-员工占编信息任务完成", "OrgParameterconsoleEdit_2", "hrmp-haos-formplugin", new Object[0]);
			this.getView().showMessage(msg);
		}
	}

}
