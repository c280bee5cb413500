/*
 * Returns the ids of labor relation types whose enable flag is "1". Every caller shares one lazily
 * created instance, and its helper is bound to hbss_laborreltype.
 */
package kd.hr.haos.business.domain.repository.other;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 用工关系类型（hbss_laborreltype）仓储
 */
public class LaborRelTypeRepository {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_laborreltype");

    /**
     * Holder class: the JVM builds INSTANCE on the first call to getInstance, so creation is lazy
     * and thread-safe without explicit locking.
     */
    private static class LaborRelTypeInstance {
        private static final LaborRelTypeRepository INSTANCE = new LaborRelTypeRepository();
    }

    public static LaborRelTypeRepository getInstance() {
        return LaborRelTypeInstance.INSTANCE;
    }

    /**
     * 已启用的用工关系类型id
     */
    public Set<Long> queryLaborRelType() {
        // Rows are flat and carry only id. Collecting into a Set drops duplicates, and no enabled
        // rows gives an empty set.
        return Arrays.stream(helper.queryOriginalArray("id", new QFilter[] {new QFilter("enable", QCP.equals, "1")}))
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
    }
}
