/*
 * Decides, before the list columns are created, which optional columns this detail list keeps,
 * based on the structure project on the page's data entity. The direct-parent-org column stays
 * only for a structure project other than the administrative one. The virtual-org column stays
 * only if that same branch sets isVirtualOrg, and it is removed in every other case at the end.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * @className: OrgHrDetailList
 * @description:人及其组织关系分录实现类
 */
public class OrgHrDetailList extends OrgDetailCommonListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        boolean isVirtualOrg = false;
        // A missing structproject property and an empty value both lead to hiding the parent-org
        // column.
        if (this.getView().getModel().getDataEntity().containsProperty("structproject")) {
            DynamicObject structProject = ((DynamicObject) this.getView().getModel().getDataEntity()).getDynamicObject("structproject");
            if (structProject != null) {
                // Administrative structure: the parent column is hidden, and isVirtualOrg stays
                // false, so the virtual-org column goes too.
                if (AdminOrgConstants.ADMINORG_STRUCT.equals(structProject.getLong("id"))) {
                    // 组织管理，隐藏直属组织列
                    this.setListColumnVisible(Boolean.valueOf(false), listColumns);
                } else {
                    this.setListColumnVisible(Boolean.valueOf(true), listColumns);
                    long structProjectId = structProject.getLong("id");
                    // Reads the project again from the repository for its isincludevirtualorg
                    // flag; here the data entity's copy supplies only the id.
                    DynamicObject structProjectFromDB = StructProjectRepository.getInstance().queryByPk("id, isincludevirtualorg", structProjectId);
                    IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                    FormShowParameter showParameter = this.getView().getFormShowParameter();
                    String isVirtualOrgStr = (String)showParameter.getCustomParam("isvirtualorg");
                    // The custom parameter wins: "1" shows the column whatever the project says.
                    // Otherwise the column shows only when the parent page is a list view and the
                    // project includes virtual orgs.
                    if ("1".equals(isVirtualOrgStr)) {
                        isVirtualOrg = true;
                    } else if (parentView instanceof IListView && (Boolean)structProjectFromDB.getBoolean("isincludevirtualorg")) {
                        isVirtualOrg = true;
                    }
                }
            } else {
                this.setListColumnVisible(Boolean.valueOf(false), listColumns);
            }
        } else {
            this.setListColumnVisible(Boolean.valueOf(false), listColumns);
        }

        // Runs on every path, so any branch that left isVirtualOrg false removes the virtual-org
        // column.
        this.setIsVirtualOrgListColumnVisible(listColumns, isVirtualOrg);
    }

}
