/*
 * Immutable pairing of a cycle type with a reference date. The private constructor leaves
 * createWithToday as the only factory, which stamps the moment of the call, so the date never
 * changes afterwards.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;

/**
 * 编制周期与所在日期（时间穿梭工具）：编制数按该日期所在的周期（按月控编为该月，按年为全年）取值
 */
public class StaffCycle {
    private final StaffCycleEnum cycle;
    private final Date date;

    private StaffCycle(StaffCycleEnum cycle, Date date) {
        this.cycle = cycle;
        this.date = date;
    }

    /**
     * 以今天为所在日期
     */
    public static StaffCycle createWithToday(StaffCycleEnum cycle) {
        return new StaffCycle(cycle, new Date());
    }

    public StaffCycleEnum getCycle() {
        return cycle;
    }

    public Date getDate() {
        return date;
    }
}
