/*
 * Rejects enabling staff cases whose effective date range overlaps another case of the same
 * person. validate builds two per-person maps once: date-range BOs of the submitted entities, and
 * BOs of the enabled or audited cases loaded for those persons. Each entity is checked against the
 * submitted batch first and against the stored cases only if the batch shows no overlap, so each
 * entity gets at most one error.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.repository.staff.StaffCaseRepository;
import kd.hr.haos.business.util.IdAndDateRangeBo;
import kd.hr.haos.business.util.StaffCaseDateRangeHelper;
import kd.hr.haos.common.constants.staff.StaffCaseConstants;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 编制个例启用校验器
 *
 */
public class StaffCaseEnableValidator extends HRDataBaseValidator implements StaffCaseConstants {

    @Override
    public void validate() {
        // 获取数据包
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Duplicate person ids stay in the list; all of them go into a single repository query.
        List<Long> personIdList = Arrays.stream(extendedDataEntities)
                .map(extendedDataEntity1 -> extendedDataEntity1.getDataEntity().getLong("person.id"))
                .collect(Collectors.toList());
        // 查询已启用和已审核的个例单据
        DynamicObject[] staffCaseDyns = StaffCaseRepository.getInstance().queryEnableAndAuditDyns(personIdList);

        //构造已启用和已审核的个例集合
        Map<Long, List<IdAndDateRangeBo>> personIdVsStaffCaseListMap = Arrays.stream(staffCaseDyns)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("person.id"),
                        Collectors.mapping(dyn -> StaffCaseDateRangeHelper.buildBo(dyn), Collectors.toList())));

        // 构造本次单据内所选个例的集合
        Map<Long, List<IdAndDateRangeBo>> personIdVsBoList = Arrays.stream(extendedDataEntities)
                .collect(Collectors.groupingBy(extendedDataEntity1 -> extendedDataEntity1.getDataEntity().getLong("person.id"),
                        Collectors.mapping(extendedDataEntity1 -> StaffCaseDateRangeHelper.buildBo(extendedDataEntity1.getDataEntity()), Collectors.toList())));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long personId = dataEntity.getLong("person.id");
            IdAndDateRangeBo needToValidateBo = StaffCaseDateRangeHelper.buildBo(dataEntity);
            // 校验本次启用的编制个例日期是否有交集
            boolean isDateIntervalForMemory = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo, personIdVsBoList.get(personId));
            if (isDateIntervalForMemory) {
                // 有交集，提示不能启用
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("所选编制个例生效日期范围与其他编制个例重复，不可启用。", "StaffCaseEnableValidator_00", "hrmp-haos-opplugin", new Object[0])));
            } else {
                // 校验待启用的编制个例是否和已启用的编制个例有交集
                boolean isDateIntervalForDB = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo, personIdVsStaffCaseListMap.get(personId));
                if (isDateIntervalForDB) {
                    // 有交集，提示不能启用
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("所选编制个例生效日期范围与其他编制个例重复，不可启用。", "StaffCaseEnableValidator_00", "hrmp-haos-opplugin", new Object[0])));
                }
            }
        }
    }
}
