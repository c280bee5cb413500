/*
 * Blocks deletion of staffing rule configurations that have an entry whose referenced staffing
 * record has a refstaff.enable value other than "10". Entries for all selected configurations are
 * read with one filter on staffruleconfig and grouped by configuration id. Each configuration's
 * entries are then checked, and the names of the organizations on every blocking entry go into its
 * message.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffRuleConfigEntryRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgStaffRuleConfigDeleteValidator extends HRDataBaseValidator implements OrgStaffRuleConfigConstants, OrgStaffConstants {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //要删除的编制规则信息id列表
        List<Long> toDeleteRuleConfigIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // One "in" filter over all selected ids avoids a query per configuration.
        QFilter staffRuleConfigIdFilter = new QFilter("staffruleconfig", "in", toDeleteRuleConfigIdList);
        DynamicObject[] staffRuleConfigEntryDyns = StaffRuleConfigEntryRepository.getInstance().loadDynamicObjectArray(staffRuleConfigIdFilter);
        // id vs 动态对象
        Map<Long, List<DynamicObject>> ruleConfigIdVsEntryListMap = Arrays.stream(staffRuleConfigEntryDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("staffruleconfig.id")));
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            // A configuration with no entries has no key in the map, so get yields null and the
            // configuration passes.
            List<DynamicObject> entryDynList = ruleConfigIdVsEntryListMap.get(id);
            if (!CollectionUtils.isEmpty(entryDynList)) {
                // Every blocking entry adds its own message, so one configuration can receive
                // several.
                for (DynamicObject entryDyn : entryDynList) {
                    String enable = entryDyn.getString("refstaff.enable");
                    if (!HRStringUtils.equals(enable, "10")) {
                        StringBuilder orgNameSb = new StringBuilder();
                        DynamicObjectCollection ruleOrgDynCol = entryDyn.getDynamicObjectCollection("staffruleorg");
                        for (DynamicObject ruleOrgDyn : ruleOrgDynCol) {
                            // Organization names come from the entry's staffruleorg collection and
                            // are joined with the "、" separator.
                            String orgName = ruleOrgDyn.getString("fbasedataid.name");
                            orgNameSb.append(orgName).append("、");
                        }
                        // 去掉末尾的分隔符
                        if (orgNameSb.length() > 0) {
                            // The separator is one character, so removing the last character
                            // strips the trailing one: orgs A and B build "A、B、", which becomes
                            // "A、B". With no orgs the builder stays empty and the message gets an
                            // empty name.
                            orgNameSb.delete(orgNameSb.length() - 1, orgNameSb.length());
                        }
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s关联编制信息不为待启用，不可删除。", "OrgStaffRuleConfigDeleteValidator_00", "hrmp-haos-opplugin", new Object[0]), orgNameSb.toString()));
                    }
                }
            }
        }
    }
}
