/*
 * Returns the structure configuration records whose entitytype is in the given set, limited to the
 * fields the caller selects.
 */
package kd.hr.haos.business.domain.service.impl.structproject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.structproject.IStructConfigService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构配置（haos_structconfig）服务
 */
public class StructConfigServiceImpl implements IStructConfigService {

    /**
     * A static helper shared by every instance of the service.
     */
    private static final HRBaseServiceHelper STRUCT_CONFIG_HELPER = new HRBaseServiceHelper("haos_structconfig");

    @Override
    public DynamicObject[] queryStructConfigByEntityType(String selectFields, Collection<String> entityTypes) {
        // Entity types with no configuration add nothing, so the result can be shorter than
        // entityTypes.
        QFilter entityTypeFilter = new QFilter("entitytype", QCP.in, entityTypes);
        return STRUCT_CONFIG_HELPER.query(selectFields, new QFilter[] {entityTypeFilter});
    }
}
