/*
 * Blocks turning on the unified control mode or unified staff dimension flag of a staff project
 * that other data already references. One call checks references for all batch ids, and one query
 * loads the stored unitycontrolmode and unitystaffdimension values for those ids. Each entity's
 * new flags are then compared with its stored ones. Only an off-to-on change on a referenced,
 * stored project is rejected. Turning a flag off, or changing a project that is unreferenced or
 * not stored, passes.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.repository.staff.StaffProjectRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class StaffProjectSaveValidator extends HRDataBaseValidator implements OrgStaffConstants {


    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // The same id list feeds both the reference check and the stored-data query, so each runs
        // once per batch.
        List<Long> idList = Arrays.stream(extendedDataEntities).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffproject");
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
// 设置为true时，会检查被数据状态为草稿、提交、审核中的单据所引用的引用关系，false：会检查数据状态为提交、审核中的单据、永远有效、已生效的单据所引用的引用关系
        checker.setDraftValidReference(true);
        // The empty object is created only to supply the entity type that checkRef needs, cast to
        // BasedataEntityType.
        DynamicObject staffProjectDyn = serviceHelper.generateEmptyDynamicObject();

        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType) staffProjectDyn.getDataEntityType(), idList.toArray());

        // Only the two flag fields are loaded, since only they are compared below.
        DynamicObject[] staffProjectDynArr = StaffProjectRepository.getInstance().queryByPks("id, unitycontrolmode, unitystaffdimension", idList);
        // Ids with no stored record, such as new entities, get no entry here, so the loop below
        // skips them.
        Map<Long, DynamicObject> idVsDynMap = Arrays.stream(staffProjectDynArr)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            if (idVsDynMap.containsKey(id)) {
                // 已被引用的编制项目，不允许将统一控编开关由关闭改为开启
                BaseDataCheckRefrenceResult baseDataCheckRefrenceResult = checkResult.get(id);
                // A missing result for the id means no reference was found, and both flags may
                // then change freely.
                if (Objects.nonNull(baseDataCheckRefrenceResult)) {
                    DynamicObject dynFromDB = idVsDynMap.get(id);

                    boolean unityControlMode = dataEntity.getBoolean("unitycontrolmode");
                    boolean unityControlModeFromDB = dynFromDB.getBoolean("unitycontrolmode");
                    // Example: stored false and new true raises the error; stored true and new
                    // false passes.
                    if (!unityControlModeFromDB && unityControlMode) {
                        String message = ResManager
                                .loadKDString("不允许修改统一控编方式按钮。", "StaffProjectSaveValidator_0",
                                        "hrmp-haos-opplugin");
                        this.addErrorMessage(extendedDataEntity, message);
                    }
                    // The dimension flag is checked independently of the mode flag, so one entity
                    // can receive both messages.
                    boolean unityStaffDimension = dataEntity.getBoolean("unitystaffdimension");
                    boolean unityStaffDimensionFromDB = dynFromDB.getBoolean("unitystaffdimension");
                    if (!unityStaffDimensionFromDB && unityStaffDimension) {
                        String message = ResManager
                                .loadKDString("不允许修改统一控编维度按钮。", "StaffProjectSaveValidator_1",
                                        "hrmp-haos-opplugin");
                        this.addErrorMessage(extendedDataEntity, message);
                    }

                }

            }


        }
    }
}
