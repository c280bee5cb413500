/*
 * When "showdisable" changes, stores its new value under "showDisable" in the parent view's page
 * cache, refreshes the parent view and sends its actions to the client.
 */
package kd.hr.haos.formplugin.web.staff.form;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 显示禁用明细插件
 */
public class OrgStaffEntryShowDisableEdit extends HRDataBaseEdit {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, "showdisable")) {
            ChangeData[] changeSet = e.getChangeSet();
            Boolean showDisableNewValue = (Boolean) changeSet[0].getNewValue();
            // The flag is stored as the string "true" or "false", since the page cache holds
            // strings.
            getView().getParentView().getPageCache().put("showDisable", showDisableNewValue.toString());
            getView().getParentView().updateView();
            getView().sendFormAction(getView().getParentView());
        }
    }
}
