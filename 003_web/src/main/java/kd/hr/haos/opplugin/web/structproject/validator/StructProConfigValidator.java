/*
 * Validates structure configuration records before save. An entity type may own only one
 * configuration, and one configuration may not list the same property key twice. validate collects
 * the entity type ids of all records, loads their existing configurations in one query and maps
 * them by entity type. It then checks each record against that map and against its own entry rows.
 * Each failure adds a fatal error to that record, and one record can collect several.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.service.impl.structproject.StructConfigServiceImpl;
import kd.hr.haos.business.domain.service.structproject.IStructConfigService;

/**
 * 架构配置保存校验规则
 */
public class StructProConfigValidator extends AbstractValidator {

    /**
     * Created once per validator instance and used only for the batch query in validate.
     */
    private IStructConfigService structConfigService = new StructConfigServiceImpl();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 校验实体是否已存在架构配置信息
        Set<String> entityTypes = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getString("entitytype.id"))
                .collect(Collectors.toSet());
        // One query covers every record in the batch instead of one query per record.
        DynamicObject[] structConfigInfoArr =
                structConfigService.queryStructConfigByEntityType("id, entitytype", entityTypes);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so this needs the
        // stored data to hold at most one configuration per entity type.
        Map<String, DynamicObject> structConfigInfoMap = Arrays.stream(structConfigInfoArr)
                .collect(Collectors.toMap(
                        structConfigInfo -> structConfigInfo.getString("entitytype.id"),
                        structConfigInfo -> structConfigInfo));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject structConfigDyn = dataEntity.getDataEntity();
            String entityType = structConfigDyn.getString("entitytype.id");
            DynamicObject structConfigDynFromDB = structConfigInfoMap.get(entityType);
            // A stored configuration with the same id is the record itself being saved again, so
            // it passes. A record with id 7 against a stored id 5 for the same type fails.
            if (structConfigDynFromDB != null &&
                    structConfigDyn.getLong("id") != structConfigDynFromDB.getLong("id")) {
                String errorMsg = String.format(ResManager.loadKDString(
                                "实体%s已存在架构配置信息,请在原配置信息中修改配置", "StructProConfigValidator_0",
                                "hrmp-haos-opplugin", new Object[0]),
                        entityType);
                addFatalErrorMessage(dataEntity, errorMsg);
            }
            // 校验是否有重复字段
            DynamicObjectCollection entryEntity =
                    structConfigDyn.getDynamicObjectCollection("entryentity");
            // Holds the keys seen so far in this record only. Each repeat is reported, so three
            // equal keys give two errors.
            List<String> propKeys = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject entry : entryEntity) {
                String propKey = entry.getString("propkey");
                if (propKeys.contains(propKey)) {
                    String errorMsg =
                            String.format(ResManager.loadKDString("存在重复的字段%s,请确认!",
                                            "StructProConfigValidator_1", "hrmp-haos-opplugin", new Object[0]),
                                    propKey);
                    addFatalErrorMessage(dataEntity, errorMsg);
                    // The continue skips adding a key that is already in the list.
                    continue;
                }
                propKeys.add(propKey);
            }
        }
    }
}
