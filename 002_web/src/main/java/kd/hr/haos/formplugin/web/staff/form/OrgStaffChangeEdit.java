/*
 * Binds the staffing change form. In edit mode, beforeBindData re-applies the selected staff
 * project to the model, unless the page cache flag "isInit" is "true". beforeDoOperation sets that
 * flag only for the using-org import and clears it on every other operation, so the bind after an
 * import keeps the imported values. Each bind also fills missing org long names in the using-org
 * entry and may hide the copy buttons. afterBindData then sets which entry fields can be edited.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制变更
 */
public class OrgStaffChangeEdit extends HRDataBaseEdit implements OrgStaffConstants {

	@Override
	public void beforeBindData(EventObject e) {
		IFormView view = getView();
		IDataModel model = getModel();
		OperationStatus operateStatus = getView().getFormShowParameter().getStatus();
		// Skipped after an import, so re-applying the project does not overwrite imported rows.
		if(OperationStatus.EDIT.equals(operateStatus) && !"true".equals(getPageCache().get("isInit"))) {
			StaffFormService staffFormService = StaffFormService.create(view, model);
			staffFormService.staffProjectChanged(model.getDataEntity(true).getDynamicObject("staffproject"));
			//重新赋值后，同步维度分录按钮
			staffFormService.setDimensionBtnVisible();
			// Clears the change flag left by the re-applied project, so opening the form is not
			// unsaved work.
			model.setDataChanged(false);
		}
		setEntryLongName();

		// 隐藏复制按钮
		setCopyButtonVisible();
	}

	/**
	 * 隐藏复制按钮
	 * 状态不为“10”时，月度编制且年份早于当前年份则隐藏复制按钮
	 */
	private void setCopyButtonVisible() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity();
		String enable = dataEntity.getString("enable");
		// An enable value of "10" always keeps the copy buttons.
		if (HRStringUtils.equals(enable, "10")) {
			return;
		}

		DynamicObject staffCycleDyn = dataEntity.getDynamicObject("staffcycle");
		long id = staffCycleDyn.getLong("id");
		Date now = new Date();
		Date year = dataEntity.getDate("year");
		int curYearInt = HRDateTimeUtils.getYear(now);
		int yearInt = HRDateTimeUtils.getYear(year);
		// For example, a monthly-cycle record whose year is one less than the current year loses
		// both copy buttons.
		if (id == STAFF_CYCLE_MONTH && yearInt < curYearInt) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "copyuseorgdetail", "copymuldimendetail" });
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		DynamicObject dataEntity = getView().getModel().getDataEntity();
		String enable = dataEntity.getString("enable");
		super.beforeDoOperation(args);
		// The flag is reset on each operation, so it holds only for the bind right after an
		// import.
		this.getPageCache().put("isInit", null);
		//重新导入将重新赋值项目
		if ("importuseorgdetail".equals(operateKey)) {
			this.getPageCache().put("isInit", "true");
		}
	}

	/**
	 * 填充分录长名为空的组织的长名<br>
	 * 长名均取当前时间的
	 */
	private void setEntryLongName(){
		DynamicObjectCollection useOrgEntry = this.getModel().getEntryEntity("bentryentity");
		if(CollectionUtils.isEmpty(useOrgEntry)) {
			return;
		}
		//编辑时，判断是否需要隐藏字段
		OperationStatus operateStatus = getView().getFormShowParameter().getStatus();
		if(OperationStatus.EDIT.equals(operateStatus)) {
			StaffFormService.create(this.getView(),this.getModel()).setVisibleByUseOrg();
		}


		// Only rows with an empty long name are filled, and the platform root org is left out.
		List<DynamicObject> list = useOrgEntry.stream().filter(dy -> HRStringUtils.isEmpty(dy.getString("bparentlongname"))
				 && dy.getLong("buseorg.id") != PlatformRootUtils.getLongRootIdOfPlatform()).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(list)) {
			return;
		}
		Set<Long> adminOrgIds = list.stream().map(dyn -> dyn.getLong("buseorg.id")).collect(Collectors.toSet());
		// Long names are taken as of now. An org absent from the map gets a null long name.
		Map<Long, String> orgLongNameMap = StaffCommonService.getOrgNameMap(adminOrgIds, new Date());
		//设置长名
		list.forEach(dy -> dy.set("bparentlongname",orgLongNameMap.get(dy.getLong("buseorg.id"))));
	}

	/**
	 * 设置分录字段是否可编辑
	 * @param event
	 */
	@Override
	public void afterBindData(EventObject event) {
		// Runs after every bind, following the visibility and value setup in beforeBindData.
		StaffFormService.create(this.getView()).setEntryFieldEnable();
	}
}
