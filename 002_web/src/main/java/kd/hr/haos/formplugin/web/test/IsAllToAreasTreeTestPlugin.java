/*
 * Form plugin that sets the custom show parameter struct_project_is_to_all_areas to "true" on each
 * view it is attached to, and logs the change.
 */
package kd.hr.haos.formplugin.web.test;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class IsAllToAreasTreeTestPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(IsAllToAreasTreeTestPlugin.class);

    @Override
    public void setView(IFormView view) {
        super.setView(view);

        // The flag is stored as the string "true" rather than as a Boolean object.
        getView().getFormShowParameter().setCustomParam("struct_project_is_to_all_areas", Boolean.TRUE.toString());
        LOGGER.info("kd.hr.haos.formplugin.web.test.IsAllToAreasTreeTestPlugin, set custom param: struct_project_is_to_all_areas -> true");
    }
}
