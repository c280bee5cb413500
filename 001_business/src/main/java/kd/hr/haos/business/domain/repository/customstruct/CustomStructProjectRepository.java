/*
 * Looks up custom structure projects in haos_customstructproject, either one at a time by primary
 * key or in a batch that is keyed by id.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义架构方案（haos_customstructproject）仓储；调用方通过 getRepository 共用一个实例。
 * 方案的 otclassify 为其组织分类（与架构类型、编码前缀同主键）。
 */
public class CustomStructProjectRepository {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_customstructproject");

    private static class Instance {
        private static final CustomStructProjectRepository INSTANCE = new CustomStructProjectRepository();
    }

    public static CustomStructProjectRepository getRepository() {
        return Instance.INSTANCE;
    }

    /**
     * 按主键查询架构方案，不存在时返回 null
     */
    public DynamicObject queryOne(String selectFields, Object structProjectId) {
        // The id is passed untyped to the helper's primary-key lookup. CustomStructHelper calls
        // this with a long id and the field otclassify.
        return helper.queryOne(selectFields, structProjectId);
    }

    /**
     * 按主键批量查询架构方案，返回 方案id -> 方案
     */
    public Map<Long, DynamicObject> queryByStructProjectIds(Collection<Long> structProjectIds, String selectFields) {
        // Entity objects are queried by id. Ids that are not found are simply absent from the
        // returned map.
        DynamicObject[] structProjects = helper.query(selectFields,
                new QFilter[] {new QFilter("id", QCP.in, structProjectIds)});
        Map<Long, DynamicObject> structProjectMap = new HashMap<>(structProjects.length);
        for (DynamicObject structProject : structProjects) {
            structProjectMap.put(structProject.getLong("id"), structProject);
        }
        return structProjectMap;
    }
}
