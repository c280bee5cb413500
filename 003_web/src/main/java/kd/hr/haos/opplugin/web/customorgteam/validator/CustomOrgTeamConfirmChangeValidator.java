/*
 * Validates confirming a change to custom org teams by checking each record's chosen parent and
 * new effective start date (bsed). Two batched repository calls are made before the loop, both
 * keyed by the submitted team ids: one loads the stored bsed of each team and one loads the child
 * teams under each team. The per-record checks then make no further queries; each record gets the
 * parent-cycle check and at most one date error.
 */
package kd.hr.haos.opplugin.web.customorgteam.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CustomOrgTeamConfirmChangeValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Ids come from the submitted records, and both maps below are looked up by these same
        // ids.
        List<Long> ids = Arrays.stream(dataEntities).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        CustomOrgTeamRepository customOrgTeamRepository = CustomOrgTeamRepository.getRepository();
        Map<Long, DynamicObject> orgTeamMap = customOrgTeamRepository.queryByIds(ids, "bsed");
        Map<Long, List<DynamicObject>> childOrgTeamMap = customOrgTeamRepository.queryByParentIds(ids, null, "name", false);

        Arrays.stream(dataEntities).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            DynamicObject parent = dataEntity.getDynamicObject("parent");
            // A missing parent is treated as id 0, so the self-parent test compares against 0 and
            // the parent-date check below is skipped.
            long parentId = HRObjectUtils.isEmpty(parent) ? 0 : parent.getLong("id");
            //如果选择自己或者下级组织作为上级组织，不能保存
            List<DynamicObject> childOrgTeams = childOrgTeamMap.get(id);
            // Stays empty when the repository returned nothing for this team, so contains() below
            // returns false instead of failing on null.
            List<Long> childOrgTeamIds = new ArrayList<>(0);
            if (!CollectionUtils.isEmpty(childOrgTeams)) {
                childOrgTeamIds = childOrgTeams.stream().map(orgTeam -> orgTeam.getLong("id")).collect(Collectors.toList());
            }
            if (childOrgTeamIds.contains(parentId) || parentId == id) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织不能选择自己及下级组织作为上级，请修改。",
                    "CustomOrgTeamConfirmChangeValidator_0", "hrmp-haos-opplugin"));
            }

            DynamicObject orgTeam = orgTeamMap.get(id);
            Date oldEffStartDate = orgTeam.getDate("bsed");
            Date newEffStartDate = dataEntity.getDate("bsed");
            // Remembered so that the later current-version check stays silent when the parent-date
            // error was already added.
            boolean effStartDateIsBeforeParent = false;
            if (!HRObjectUtils.isEmpty(parent)) {
                Date parentEffStartDate = parent.getDate("bsed");
                effStartDateIsBeforeParent = HRDateTimeUtils.dayBefore(newEffStartDate, parentEffStartDate);
                if (effStartDateIsBeforeParent) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期不能早于上级组织生效日期%s",
                            "CustomOrgTeamConfirmChangeValidator_2", "hrmp-haos-opplugin", HRDateTimeUtils.formatDate(parentEffStartDate)));
                }
            }

            // The new date is truncated to the day before it is compared with the stored bsed. If
            // it is also earlier than the parent's date, only the parent message is shown, so one
            // record never gets both date errors.
            if (HRDateTimeUtils.dayBefore(HRDateTimeUtils.truncateDate(newEffStartDate), oldEffStartDate) && !effStartDateIsBeforeParent) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期不能早于当前版本生效日期%s",
                        "CustomOrgTeamConfirmChangeValidator_1", "hrmp-haos-opplugin", HRDateTimeUtils.formatDate(oldEffStartDate)));
            }
        });
    }
}
