/*
 * Opens the staffing record form for adding or viewing. preOpenForm sets the caption: a fixed
 * title for a new record, or a title plus the record's name looked up by primary key for a view.
 * For a new record, beforeBindData gives the model an id and, when the page has no org yet, takes
 * the org from the "SELECT_ORG_ID" custom parameter. It then loads that org's staffing rule for
 * the form's year and initializes the form from it. afterBindData sets control visibility for new
 * records, and both bind steps end by clearing the changed flag so that nothing counts as unsaved
 * work.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class OrgStaffAddEdit extends HRDataBaseEdit implements OrgStaffConstants {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        if (OperationStatus.ADDNEW.equals(showParameter.getStatus())) {
            // The id is generated before any save, so the new record has a key from the start.
            getModel().setValue("id", Long.valueOf(ID.genLongId()));
            Object org = getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID");
            Object orgFromPage = getView().getModel().getValue("org");
            if (Objects.isNull(orgFromPage)) {
                // The org is set between beginInit and endInit, which marks this assignment as
                // initialization.
                getModel().beginInit();
                getModel().setValue("org", org);
                getModel().endInit();
                //当前组织的规则
                DynamicObject orgDyn = (DynamicObject)getModel().getValue("org");
                Date year = (Date)getModel().getValue("year");
                // The rule configuration depends on both the org and the year value already in the
                // model.
                DynamicObject staffRuleConfig = StaffCommonService.getOrgStaffRuleConfig(orgDyn,year);
                //当前组织的规则初始化
                StaffFormService.create(this.getView(), this.getModel()).staffRuleInit(staffRuleConfig, false);
                // Clears the change flag left by the default values and the rule initialization.
                getModel().setDataChanged(false);
            }
        }
    }

    public void preOpenForm(PreOpenFormEventArgs args) {
        BaseShowParameter showParameter = (BaseShowParameter)args.getSource();
        if (OperationStatus.ADDNEW.equals(showParameter.getStatus())) {
            showParameter.setCaption(ResManager.loadKDString("新增编制信息", "OrgStaffAddEdit_1", "hrmp-haos-formplugin", new Object[0]));
        } else if (OperationStatus.VIEW.equals(showParameter.getStatus())) {
            HRBaseServiceHelper staffHelper = new HRBaseServiceHelper("haos_staff");
            // The pk may arrive as a String or a Long, and any other type leaves 0. For example,
            // "123" becomes 123L.
            Long pkIdLong = Long.valueOf(0L);
            Object pkId = showParameter.getPkId();
            if (pkId instanceof String) {
                pkIdLong = Long.valueOf(Long.parseLong((String)pkId));
            } else if (showParameter.getPkId() instanceof Long) {
                pkIdLong = (Long)pkId;
            }
            QFilter idFilter = new QFilter("id", "=", pkIdLong);
            // The caption is the localized prefix followed by the record name fetched from
            // haos_staff.
            DynamicObject staff = staffHelper.queryOne("id,name,number", new QFilter[] { idFilter });
            showParameter.setCaption(ResManager.loadKDString("编制信息-", "OrgStaffAddEdit_2", "hrmp-haos-formplugin", new Object[0]).concat(staff.getString("name")));
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        OperationStatus operateStatus = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operateStatus)) {
            setVisible();
        }
        // Runs for every status, so a bound form opens unchanged.
        getModel().setDataChanged(false);
    }
	/**
	 * 设置页面控件的显示隐藏
	 */
	private void setVisible() {
		// 使用组织明细
		DynamicObjectCollection useOrgInfos = this.getModel().getEntryEntity("bentryentity");
		// With no using-org rows, the two no-data panels show and the tabs and entry are hidden.
		// With rows, the reverse holds.
		this.getView().setVisible(Boolean.valueOf(CollectionUtils.isEmpty(useOrgInfos)), new String[] { "flexnodata1", "flexnodata2" });
		this.getView().setVisible(Boolean.valueOf(!CollectionUtils.isEmpty(useOrgInfos)), new String[] { "tabap", "bentryentity", "tabpage_position", "tabpage_job", "tabpage_laborreltype" });

		//同步维度分录按钮
		StaffFormService.create(this.getView()).setDimensionBtnVisible();
		//多维度编制分录显示隐藏
		this.getView().setVisible(Boolean.valueOf(!CollectionUtils.isEmpty(useOrgInfos)), new String[] { "bentryentity", "tabap" });
		if (!CollectionUtils.isEmpty(useOrgInfos)) {
			// Only the first using-org row's dimensions decide whether the tab or the no-data
			// panel shows.
			DynamicObjectCollection dimensionInfos = useOrgInfos.get(0).getDynamicObjectCollection("bstaffdimension");
			Set<Long> dimensionIds = (Set)dimensionInfos.stream().map(dyn -> Long.valueOf(dyn.getLong("fbasedataid.id"))).collect(Collectors.toSet());
			this.getView().setVisible(Boolean.valueOf(CollectionUtils.isEmpty(dimensionIds)), new String[] { "flexnodata2" });
			this.getView().setVisible(Boolean.valueOf(!CollectionUtils.isEmpty(dimensionIds)), new String[] { "tabap" });
		}
		//年度编制、月度编制显示隐藏
		DynamicObject staffCycle = (DynamicObject)this.getModel().getValue("staffcycle");
		// With no cycle, both the yearly and the monthly quantity fields are hidden. Cycle id 1010
		// hides the yearly fields, and any other id hides the monthly fields.
		if (staffCycle == null) {
			List<String> yearStaffList = StaffCommonService.getYearStaff(null, "num");
			yearStaffList.forEach(propertyName -> this.getView().setVisible(Boolean.valueOf(false), new String[] { propertyName }));
			List<String> monthStaffList = StaffCommonService.getMonthStaff(null, "num");
			monthStaffList.forEach(propertyName -> this.getView().setVisible(Boolean.valueOf(false), new String[] { propertyName }));
		} else {
			long staffCycleId = staffCycle.getLong("id");
			if (staffCycleId == 1010L) {
				List<String> yearStaffList = StaffCommonService.getYearStaff(null, "num");
				yearStaffList.forEach(propertyName -> this.getView().setVisible(Boolean.valueOf(false), new String[] { propertyName }));
			} else {
				List<String> monthStaffList = StaffCommonService.getMonthStaff(null, "num");
				monthStaffList.forEach(propertyName -> this.getView().setVisible(Boolean.valueOf(false), new String[] { propertyName }));
			}
		}

	}
}
