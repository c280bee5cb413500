/*
 * Adjusts the staffing form after its data is bound. In edit mode with an org set, it loads entry
 * changes, computes counts that include subordinate orgs, and sets visibility by use org. In
 * add-new mode without an org, it sets entry editability by permission for the focused use-org
 * row. In every case it then sets the default org team, freezes the use-org number and name
 * columns, and marks the model unchanged.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.haos.formplugin.web.staff.service.StaffInitEntryDataService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制表扩展插件
 */
public class OrgStaffMainExtEdit extends HRDataBaseEdit implements OrgStaffConstants {

    @Override
    public void initialize() {
        // The "customLoadData" flag is put into the page cache at initialize, which runs before
        // data binding.
        this.getView().getPageCache().put("customLoadData", "1");
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = getView();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        StaffFormService staffFormService = StaffFormService.create(getView(), getModel());
        if (org != null) {
            // 如果是编辑状态,需要加载更新数据
            OperationStatus operateStatus = getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(operateStatus)) {
                // 计算编制变化情况,并回写到分录上
                StaffInitEntryDataService staffInitEntryDataService = StaffInitEntryDataService.create(view, model);
                staffInitEntryDataService.loadEntryDataChange();
                // 计算包含下级组织的编制数
                staffInitEntryDataService.buildStaffNumWithSub(staffFormService);
                // 按使用组织设置可见性
                StaffFormService.create(view, model).setVisibleByUseOrg();
            }
        } else {
            // 新增状态
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                // The focus row of the use-org grid is the row passed to the permission check.
                int focusRowIndex = ((EntryGrid) getView().getControl("bentryentity")).getEntryState()
                        .getFocusRow();
                // 按权限设置分录是否可编辑
                staffFormService.setUseOrgEntryAndMultiEntryEnableForPerm(focusRowIndex);
            }
        }
        staffFormService.setDefaultOrgTeam();

        // 设置冻结列
        StaffFormService.frozeColumn("haos_staff",
                "bentryentity", "buseorgnumber", "buseorgname");
        // This runs last so that the values set above do not leave the form marked as modified.
        model.setDataChanged(false);
    }
}
