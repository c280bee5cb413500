package kd.hr.haos.business.domain.service.structproject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 架构配置服务：每个实体（entitytype，主键为实体编码）至多一份架构配置
 */
public interface IStructConfigService {

    /**
     * 实体编码在集合内的架构配置
     */
    DynamicObject[] queryStructConfigByEntityType(String selectFields, Collection<String> entityTypes);
}
