/*
 * Checks the start date (bsed) of each imported organization row against three limits. It may not
 * be later than today or earlier than the structure project's effdt. When the project's enable
 * value is not "10", it also may not be earlier than the organization's firstbsed in that project.
 * The project object is supplied through the constructor. One repository query loads every row's
 * firstbsed up front, keyed by organization id. Each failed check adds its own fatal error, so one
 * row can collect up to three messages.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 其他结构界面导入的数据用于校验的工具类
 */
public class OtherStructProjectOrgImportStartDateValidator extends AbstractValidator {

    /**
     * 结构项目基础信息
     */
    private DynamicObject structProjectDy;

    /**
     * The project object must carry id, enable and effdt, because validate reads all three.
     */
    public OtherStructProjectOrgImportStartDateValidator(DynamicObject structProjectDy) {
        this.structProjectDy = structProjectDy;
    }

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = getDataEntities();
        // 查询行政组织
        final Set<Long> orgSet = Stream.of(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toSet());
        // Only one query is made for all the organization ids in the batch, not one query per row.
        final DynamicObjectCollection col = AdminOrgStructRepository.getInstance().queryColByOrgAndStructProject(
                "adminorg.id,firstbsed", orgSet, structProjectDy.getLong("id"));
        //adminorg.id->structDy
        Map<Long, DynamicObject> structDyMap = new HashMap<>();
        // If two rows share an adminorg.id, the later row overwrites the earlier one in the map.
        col.forEach(dy -> {
            final DynamicObject object = structDyMap.put(dy.getLong("adminorg.id"), dy);
        });

        String enable = structProjectDy.getString("enable");
        Date effdt = structProjectDy.getDate("effdt");

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            final Date startDate = dataEntity.getDate("bsed");
            // Rows without a bsed skip every check and produce no error.
            if (!Objects.isNull(startDate)) {
                //晚于当前日期
                Date today = HRDateTimeUtils.truncateDate(new Date());
                if (HRDateTimeUtils.dayAfter(startDate, today)) {
                    String errorMsg = ResManager.loadKDString("生效日期不能晚于当前日期。",
                            "OtherStructProjectOrgImportStartDateValidator_1", "hrmp-haos-opplugin",
                            new Object[0]);
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
                //早于结构项目生效日期
                if (HRDateTimeUtils.dayBefore(startDate, effdt)) {
                    String errorMsg = String.format(Locale.ROOT,
                            ResManager.loadKDString("生效日期不能早于矩阵架构的生效日期%s。",
                                    "OtherStructProjectOrgImportStartDateValidator_2", "hrmp-haos-opplugin",
                                    new Object[0]),
                            HRDateTimeUtils.formatDate(effdt));
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
                //早于该组织首次加入该架构的日期
                if (!HRStringUtils.equals(enable, "10")) {
                    long orgId = dataEntity.getLong("id");
                    DynamicObject structDy = structDyMap.get(orgId);
                    if (!Objects.isNull(structDy)) {
                        Date firstDate = structDy.getDate("firstbsed");
                        if (HRDateTimeUtils.dayBefore(startDate, firstDate)) {
                            String errorMsg = String.format(Locale.ROOT,
                                    ResManager.loadKDString("生效日期不能早于该组织首次加入该架构的日期%s。",
                                            "OtherStructProjectOrgImportStartDateValidator_3",
                                            "hrmp-haos-opplugin",
                                            new Object[0]),
                                    HRDateTimeUtils.formatDate(structDy.getDate("firstbsed")));
                            addFatalErrorMessage(extendedDataEntity, errorMsg);
                        }
                    }
                }
            }
        }
    }
}
