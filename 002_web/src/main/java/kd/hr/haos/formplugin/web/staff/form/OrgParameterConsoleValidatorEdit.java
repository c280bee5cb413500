/*
 * Stops the toolbar save of the staffing parameter page while a required start activity is empty.
 * The checked values come from the parameter-settings view that the page cache id
 * "TabParaSettings_PageId" points to, not from this form's own model. initialize registers the
 * toolbar, so beforeItemClick runs before every toolbar action. On save it gathers the missing
 * fields, cancels the click and shows one error naming all of them. The labels in that error come
 * from the map that the constructor fills.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 保存进行校验
 */
public class OrgParameterConsoleValidatorEdit extends HRDataBaseEdit implements OrgStaffConstants {

	/**
	 * Field keys on the parameter entity. Each effect flag decides whether its matching activity
	 * field is checked.
	 */
	private static final String STAFF_EFFECT_OCCUPATION = "effectoccupation";
	private static final String STAFF_OCCUPATION_ACTIVITY = "occupationactivity";
	private static final String STAFF_EFFECT_RELEASE = "effectrelease";
	private static final String STAFF_RELEASE_ACTIVITY = "releaseactivity";

	// 必填字段Map，key字段标识；val字段名称
	private Map<String, String> mustInputFieldMap;

	/**
	 * Every key that beforeItemClick can add to the missing list needs a label here, or the
	 * message would show the text "null".
	 */
	public OrgParameterConsoleValidatorEdit() {
		super();
		mustInputFieldMap = Maps.newHashMapWithExpectedSize(16);
		mustInputFieldMap.put(STAFF_OCCUPATION_ACTIVITY, ResManager.loadKDString("占用起始活动", "OrgParameterConsoleValidatorEdit_0", "hrmp-haos-formplugin", new Object[0]));
		mustInputFieldMap.put(STAFF_RELEASE_ACTIVITY, ResManager.loadKDString("释放起始活动", "OrgParameterConsoleValidatorEdit_1", "hrmp-haos-formplugin", new Object[0]));
	}

	@Override
	public void initialize() {
		// Without this listener registration, beforeItemClick would not run for the toolbar items.
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * 进行保存校验
	 * 未勾选占用/释放生效时，对应的“起始活动”必填
	 *
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only the save item is validated. Every other toolbar item passes through untouched.
		if (!HRStringUtils.equals("save", itemKey)) {
			return;
		}
		// The check reads the parameter tab's entity because that is where the user edits these
		// fields.
		DynamicObject configDyn = this.getConfigDyn();
		// 必填字段不能为空
		List<String> mustInputFieldList = Lists.newArrayListWithExpectedSize(16);
		// When the flag is on, the activity field is skipped whatever it holds.
		boolean effectOccupation = configDyn.getBoolean(STAFF_EFFECT_OCCUPATION);
		if (!effectOccupation) {
			DynamicObject occupationActivity = configDyn.getDynamicObject(STAFF_OCCUPATION_ACTIVITY);
			if (Objects.isNull(occupationActivity)) {
				mustInputFieldList.add(STAFF_OCCUPATION_ACTIVITY);
			}
		}
		boolean effectRelease = configDyn.getBoolean(STAFF_EFFECT_RELEASE);
		if (!effectRelease) {
			DynamicObject releaseActivity = configDyn.getDynamicObject(STAFF_RELEASE_ACTIVITY);
			if (Objects.isNull(releaseActivity)) {
				mustInputFieldList.add(STAFF_RELEASE_ACTIVITY);
			}
		}
		// If both fields are missing, the list holds both keys and the labels join as
		// "占用起始活动、释放起始活动". Cancelling the event keeps the save from running.
		if (!CollectionUtils.isEmpty(mustInputFieldList)) {
			evt.setCancel(true);
			StringBuilder mustInputFieldSb = new StringBuilder();
			mustInputFieldList.stream().forEach(mustInputField -> mustInputFieldSb.append(this.mustInputFieldMap.get(mustInputField)).append("、"));
			// 清除最后一个“、”
			mustInputFieldSb.delete(mustInputFieldSb.length() - 1, mustInputFieldSb.length());
			String msg = String.format(ResManager.loadKDString("请按要求填写“%s”。", "OrgParameterConsoleValidatorEdit_2", "hrmp-haos-formplugin", new Object[0]), mustInputFieldSb.toString());
			this.getView().showErrorNotification(msg);
		}
	}

	/**
	 * 获取参数配置项信息
	 * @return
	 */
	private DynamicObject getConfigDyn() {
		// Assumes the page id was cached under this key before save. The view comes back without
		// plugins, and only its data model is used.
		IFormView parameterView = this.getView().getViewNoPlugin(this.getPageCache().get("TabParaSettings_PageId"));
		IDataModel parameterModel = (IDataModel)parameterView.getService(IDataModel.class);
		return parameterModel.getDataEntity();
	}

}
