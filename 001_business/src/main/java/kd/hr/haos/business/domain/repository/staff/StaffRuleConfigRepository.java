/*
 * Answers existence checks and flat column queries on staffing rule configurations, using filters
 * the caller builds, through one shared singleton.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制规则配置（haos_staffruleconfig）仓储
 */
public class StaffRuleConfigRepository {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffruleconfig");

    /**
     * Holder class: the instance is built when getInstance is first called, made thread-safe by
     * class initialization.
     */
    private static class StaffRuleConfigInstance {
        private static final StaffRuleConfigRepository INSTANCE = new StaffRuleConfigRepository();
    }

    public static StaffRuleConfigRepository getInstance() {
        return StaffRuleConfigInstance.INSTANCE;
    }

    /**
     * 是否存在符合条件的规则配置（已保存）
     */
    public boolean isExist(QFilter filter) {
        // True when at least one row matches; the filter is passed on unchanged.
        return helper.isExists(filter);
    }

    /**
     * 所选列的平铺行
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        // Rows are flat, so reference fields come back as ids rather than objects.
        return helper.queryOriginalArray(selectFields, filters);
    }
}
