/*
 * Checks staff projects being enabled for name clashes, both within the batch and with enabled
 * projects already stored. The first pass indexes entities by name. Every entity that repeats an
 * earlier name, together with that earlier entity, goes into a set, and both ids are added to a
 * list. Members of the set whose enable field is not "1" get an error. The second pass queries
 * enabled haos_staffproject records by the batch's names. It flags an entity when a stored record
 * with that name has another id, unless the entity was part of a batch clash.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class StaffProjectEnableValidator extends HRDataBaseValidator implements OrgStaffConstants {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        Map<String, ExtendedDataEntity> nameMap = new HashMap<>(dataEntities.length);
        Set<ExtendedDataEntity> sameNameEntitySet = new HashSet<>(dataEntities.length);
        List<Long> idList = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            String name = dataEntity.getDataEntity().getString("name");
            // Example: A, B and C are all named "P". B adds B and A, then C adds C and A again;
            // the set keeps A once, while idList holds A's id twice.
            if (nameMap.containsKey(name)) {
                sameNameEntitySet.add(dataEntity);
                sameNameEntitySet.add(nameMap.get(name));
                idList.add( dataEntity.getDataEntity().getLong("id"));
                idList.add( nameMap.get(name).getDataEntity().getLong("id"));
            } else {
                nameMap.put(dataEntity.getDataEntity().getString("name"), dataEntity);
            }
        }
        for (ExtendedDataEntity dataEntity : sameNameEntitySet) {
            if (!"1".equals(dataEntity.getDataEntity().getString("enable"))) {
                String message = String.format(Locale.ROOT, ResManager.loadKDString("%s:名称已存在,不能同时启用", "StaffProjectEnableValidator_0", "hrmp-haos-opplugin"), dataEntity.getDataEntity().getString("name"));
                addErrorMessage(dataEntity, message);
            }
        }

        // nameMap keys hold each distinct batch name once, so the filter covers every name in the
        // batch.
        QFilter filter = new QFilter("name", QCP.in, nameMap.keySet());
        filter.and("enable", QCP.equals, "1");

        HRBaseServiceHelper projectService = new HRBaseServiceHelper("haos_staffproject");
        DynamicObject[] dbObjects = projectService.query("id,name", new QFilter[]{filter});


        Map<String, List<DynamicObject>> dbObjectMap = Arrays.stream(dbObjects).collect(Collectors.groupingBy(dyn -> dyn.getString("name")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String name = dataEntity.getDataEntity().getString("name");
            long id = dataEntity.getDataEntity().getLong("id");

            // Entities listed in idList are skipped here, so a clash inside the batch is reported
            // only by the first pass.
            if (dbObjectMap.containsKey(name) && dbObjectMap.get(name).stream().anyMatch(dyn -> dyn.getLong("id") != id) && !idList.contains(id)) {
                String message = String.format(Locale.ROOT, ResManager.loadKDString("%s:名称已存在,不能启用", "StaffProjectEnableValidator_1", "hrmp-haos-opplugin"), name);
                addErrorMessage(dataEntity, message);
            }
        }
    }
}
