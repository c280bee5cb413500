/*
 * Checks that none of the use organizations listed in an enabled staff record's bentryentity rows
 * already belongs to another enabled staff record of the same year. It collects the rows'
 * buseorg.boid values and queries haos_useorgdetail for matching rows whose staff year lies
 * between the bounds TimeConvertUtil derives from the record's year date. When any such rows are
 * found, it reports a single failing CalibratorBean.
 */
package kd.hr.haos.business.service.staff.valid.calibrator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidService;
import kd.hr.haos.business.util.TimeConvertUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织职员校验：唯一性校验
 *
 * @see OrgStaffValidService
 */
public class OrgUniqueValidator implements OrgStaffValidService {
    @Override
    public List<CalibratorBean> valid(OrgStaffValidContext context) {
        List<CalibratorBean> result = new ArrayList<>();
        DynamicObject targetObject = context.getTargetObject();
        // Disabled records can't conflict, so they pass with an empty list before any query is
        // made.
        if (!HRStringUtils.equals(targetObject.getString("enable"), "1")) {
            return result;
        }
        Date date = targetObject.getDate("year");
        int year = TimeConvertUtil.getYear(date);
        Date minDate = TimeConvertUtil.getMinDate(date);
        Date maxDate = TimeConvertUtil.getMaxDate(date);

        // 收集分录中的使用组织
        DynamicObjectCollection useOrgInfos = targetObject.getDynamicObjectCollection("bentryentity");
        // Collecting into a set drops an organization that is listed in several rows.
        Set<Long> useOrgIds = useOrgInfos.stream()
                .map(dyn -> dyn.getLong("buseorg.boid")).collect(Collectors.toSet());

        // 管理项目中组织是否已存在
        HRBaseServiceHelper useOrgHelper = new HRBaseServiceHelper("haos_useorgdetail");
        QFilter filter = new QFilter("useorgbo", "in", useOrgIds);
        filter.and("staff.year", ">=", minDate);
        filter.and("staff.year", "<=", maxDate);
        filter.and("enable", "=", "1");
        filter.and("datastatus", "=", "1");
        // Skipping rows of this same staff record keeps a re-save from conflicting with its own
        // organizations.
        filter.and("staff", "!=", targetObject.getLong("id"));
        DynamicObject[] dynamicObjects = useOrgHelper.query("useorg", new QFilter[]{filter});

        // Only the first conflicting organization is named, together with the year number taken
        // from the record's date.
        if (dynamicObjects.length > 0) {
            String message = String.format(ResManager.loadKDString("%1$s在%2$s年存在已启用的人力编制，不能重复设置", "StaffProjectPlugin_1",
                    "hrmp-haos-formplugin"), dynamicObjects[0].getString("useorg.name"), year);
            result.add(new CalibratorBean(message, false));
        }
        return result;
    }
}
