/*
 * Rejects a staff record whose name is already used by another enabled haos_staff record,
 * returning a list that is empty when the name is free or holds one failing CalibratorBean with a
 * localized message.
 */
package kd.hr.haos.business.service.staff.valid.calibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织职员校验：名称校验
 *
 * @see OrgStaffValidService
 */
public class OrgStaffNameValidator implements OrgStaffValidService {
    @Override
    public List<CalibratorBean> valid(OrgStaffValidContext context) {
        DynamicObject targetObject = context.getTargetObject();
        String name = targetObject.getString("name");
        QFilter filter = new QFilter("name", "=", name);
        filter.and("enable", "=", "1");
        // Excluding the record's own id lets an existing record be saved again under its unchanged
        // name without matching itself.
        filter.and("id", "!=", targetObject.getLong("id"));

        // 验证管理项目名称是否存在
        HRBaseServiceHelper projectService = new HRBaseServiceHelper("haos_staff");
        DynamicObject[] dynamicObjects = projectService.query(new QFilter[]{filter});

        List<CalibratorBean> result = new ArrayList<>();
        // However many matches are found, only one message is produced, built by putting the name
        // into the resource's %s placeholder.
        if (dynamicObjects.length > 0) {
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s:名称已存在,请修改", "StaffProjectPlugin_2",
                    "hrmp-haos-formplugin"), name);
            result.add(new CalibratorBean(message, false));
        }
        return result;
    }
}
