/*
 * Queries staffing rule configuration entries with a filter the caller builds. Entries come back
 * either as a few selected fields or fully loaded, through one shared instance.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制规则配置分录（haos_staffruleconfigentry，规则配置的 entryentity 分录，staffruleconfig 指向所属规则配置）仓储
 */
public class StaffRuleConfigEntryRepository {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffruleconfigentry");

    /**
     * Holder class: the JVM creates INSTANCE on the first getInstance call, lazily and without
     * explicit locking.
     */
    private static class StaffRuleConfigEntryInstance {
        private static final StaffRuleConfigEntryRepository INSTANCE = new StaffRuleConfigEntryRepository();
    }

    public static StaffRuleConfigEntryRepository getInstance() {
        return StaffRuleConfigEntryInstance.INSTANCE;
    }

    public DynamicObject[] queryByFilter(QFilter filter) {
        // Only id, the parent staffruleconfig, refstaff and staffruleorg are selected. Callers
        // that need other fields use loadDynamicObjectArray.
        return helper.query("id, staffruleconfig, refstaff, staffruleorg", new QFilter[] {filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter filter) {
        // Loads every field of each matching entry, unlike queryByFilter.
        return helper.loadDynamicObjectArray(new QFilter[] {filter});
    }
}
