/*
 * Checks that the current user holds the staffing-maintenance permission that fits each record.
 * Records whose id already exists in haos_staff need the change permission, and all others need
 * the add permission. Both permissions are checked once per call, and the existing ids are found
 * with one query. Each record is then sorted by a map lookup. The check is skipped when the
 * sourceType option is "interface".
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgStaffPermissionValidator extends HRDataBaseValidator implements OrgStaffConstants {
    @Override
    public void validate() {
        OperateOption option = getOption();
        // When the option is absent the value is the empty string, so the check runs unless a
        // caller sets sourceType.
        String sourceType = option.getVariableValue("sourceType", "");
        // 从接口创建时不进行处理
        if (HRStringUtils.equals(sourceType,"interface")){
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Both permission checks use the current request's user and run once, before the record
        // loop, so every record is judged against the same result.
        long userId = RequestContext.get().getCurrUserId();
        //变更
        boolean hasModifyPerm = PermissionServiceHelper.hasSpecificPerm(userId, "11", "homs", "haos_staff", "4730fc9f000029ae");
        //新增
        boolean hasNewPerm = PermissionServiceHelper.hasSpecificPerm(userId, "11", "homs", "haos_staff", "47156aff000000ac");
        // 获取所有ID
        Set<Long> ids = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            ids.add(dyn.getLong("id"));
        }
        // 查询数据库中存在的数据
        HRBaseServiceHelper staffServiceHelper = new HRBaseServiceHelper("haos_staff");
        QFilter filter = new QFilter("id", "in", ids);
        // Only ids are read, because the loop below needs nothing but existence.
        DynamicObject[] staffInfos = staffServiceHelper.queryOriginalArray("id", new QFilter[]{filter});
        // 将查出的存在的数据的DynamicObject组装成Map
        Map<Long, DynamicObject> idDynMap = Arrays.stream(staffInfos).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            DynamicObject dynFromDB = idDynMap.get(dyn.getLong("id"));
            // 存在为变更，不存在为新增，需要校验不同的权限
            if (dynFromDB != null) {
                if (!hasModifyPerm) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("无编制信息维护的变更权限,无法保存,请联系管理员!", "OrgStaffPermissionValidator_0", "hrmp-haos-opplugin", new Object[0]));
                }
            } else {
                if (!hasNewPerm) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("无编制信息维护的新增权限,无法保存,请联系管理员!", "OrgStaffPermissionValidator_1", "hrmp-haos-opplugin", new Object[0]));
                }
            }
        }
    }
}
