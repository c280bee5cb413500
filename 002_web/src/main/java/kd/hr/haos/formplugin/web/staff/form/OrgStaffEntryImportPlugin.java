/*
 * Routes entry imports on the staffing form to one of two strategies. If any imported key starts
 * with "b", the use-org strategy handles the data; otherwise the multi-entry strategy does. The
 * chosen strategy runs through StaffEntryImportContext.handler.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.hr.haos.business.service.staff.helper.IStaffEntryImportStrategy;
import kd.hr.haos.business.service.staff.helper.MultiEntryImportStrategy;
import kd.hr.haos.business.service.staff.helper.StaffEntryImportContext;
import kd.hr.haos.business.service.staff.helper.UseOrgEntryImportStrategy;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制表导入插件
 */
public class OrgStaffEntryImportPlugin extends HRDataBaseEdit implements OrgStaffConstants {

    public void beforeImportEntry(BeforeImportEntryEventArgs event) {
        // The event source is a map from imported field key to the rows being imported.
        Map<String, List<ImportEntryData>> source = (Map<String, List<ImportEntryData>>) event.getSource();
        // 字段前缀为b时为使用组织分录导入
        boolean isUseOrgEntry = source.keySet().stream().anyMatch(key -> {
            // Only the first character of the key decides the strategy; an empty key would make
            // substring throw.
            String prefix = key.substring(0, 1);
            return HRStringUtils.equals("b", prefix);
        });
        IStaffEntryImportStrategy strategy = null;
        if (isUseOrgEntry) {
            strategy = new UseOrgEntryImportStrategy(source, getView(), event);
        } else {
            strategy = new MultiEntryImportStrategy(source, getView(), event);
        }
        StaffEntryImportContext staffEntryImportContext = new StaffEntryImportContext(strategy);
        staffEntryImportContext.handler();
    }
}
