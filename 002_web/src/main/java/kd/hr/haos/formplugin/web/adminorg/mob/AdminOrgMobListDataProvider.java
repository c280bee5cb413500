/*
 * Configures the exact-match base data provider for mobile selection with every related-data
 * lookup turned off.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgExactMatchBasedataListDataProvider;

/**
 * hr-haos-formplugin
 * 移动端 组织选取高级ListDataProvider
 */

public class AdminOrgMobListDataProvider extends AdminOrgExactMatchBasedataListDataProvider {

    public AdminOrgMobListDataProvider() {
        // 使用空占位Map，并关闭各关联数据的查询
        HashMap<Long, DynamicObject> placeMap = new HashMap<>();
        setOrgGroupDataMap(placeMap);
        setOrgCompanyDataMap(placeMap);
        setDepartmentDataMap(placeMap);
        setStructDataMap(placeMap);
        setBelongCompanyMap(placeMap);
        setParentOrgMap(placeMap);
        setListInfoMap(new HashMap<>());

        setQueryGroup(false);
        setQueryCompany(false);
        setQueryDepartment(false);
        setQueryStruct(false);
        setQueryBelongCompany(false);
        setQueryParent(false);
    }
}
