/*
 * Rejects staff case saves whose effective date range overlaps another staff case of the same
 * person. It checks both the batch being saved and the enabled, audited cases already stored. The
 * person ids of all entities drive one repository query. Stored cases and batch entities are then
 * each grouped by person id into lists of date-range objects built by
 * StaffCaseDateRangeHelper.buildBo. Each entity is checked first for a start date after its end
 * date, then against its own batch group, and only if that passes, against its stored group.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.Date;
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

public class StaffCaseSaveValidator extends HRDataBaseValidator implements StaffCaseConstants {


    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // Collecting every person id first lets stored cases for the whole batch load in one query
        // instead of one per entity.
        List<Long> personIdList = Arrays.stream(extendedDataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("person.id"))
                .collect(Collectors.toList());

        DynamicObject[] staffCaseDyns = StaffCaseRepository.getInstance().queryEnableAndAuditDyns(personIdList);

        Map<Long, List<IdAndDateRangeBo>> personIdVsStaffCaseListMap = Arrays.stream(staffCaseDyns)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("person.id"),
                        Collectors.mapping(dyn -> StaffCaseDateRangeHelper.buildBo(dyn),
                                Collectors.toList())));

        // A person's list here holds every batch entity of that person, including the entity that
        // is later checked against it.
        Map<Long, List<IdAndDateRangeBo>> personIdVsBoList = Arrays.stream(extendedDataEntities)
                .collect(Collectors.groupingBy(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("person.id"),
                        Collectors.mapping(extendedDataEntity -> StaffCaseDateRangeHelper.buildBo(extendedDataEntity.getDataEntity()),
                                Collectors.toList())));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            Date bsed = dataEntity.getDate("bsed");
            Date blsed = dataEntity.getDate("bsled");

            // The check runs only when an end date is set, so an open-ended case skips it; equal
            // start and end dates pass because after() is strict.
            if (blsed != null && bsed.after(blsed)) {
                String message = String.format(ResManager.loadKDString("生效日期不能晚于失效日期。",
                        "StaffCaseSaveValidator_01", "hrmp-haos-opplugin"));
                this.addErrorMessage(extendedDataEntity, message);
            }

            long personId = dataEntity.getLong("person.id");
            IdAndDateRangeBo needToValidateBo = StaffCaseDateRangeHelper.buildBo(dataEntity);
            // The lookup never returns null for a batch entity, since this map was built from the
            // same entities and keyed the same way.
            boolean isDateIntervalForMemory = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo,
                    personIdVsBoList.get(personId));
            if (isDateIntervalForMemory) {
                String message = String.format(ResManager.loadKDString("当前生效日期范围内存在其他编制个例，不可重复设置。",
                        "StaffCaseSaveValidator_00", "hrmp-haos-opplugin"));
                this.addErrorMessage(extendedDataEntity, message);
                // Skipping the stored-data check means an entity gets the overlap message at most
                // once from these two checks.
                continue;
            }
            // A person with no enabled, audited stored case has no key in this map, so the helper
            // receives null here.
            boolean isDateIntervalForDB = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo,
                    personIdVsStaffCaseListMap.get(personId));
            if (isDateIntervalForDB) {
                String message = String.format(ResManager.loadKDString("当前生效日期范围内存在其他编制个例，不可重复设置。",
                        "StaffCaseSaveValidator_00", "hrmp-haos-opplugin"));
                this.addErrorMessage(extendedDataEntity, message);
            }

        }


    }

}
