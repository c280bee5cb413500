/*
 * Immutable holder of an id and its inclusive validity range, used by StaffCaseDateRangeHelper for
 * overlap checks; equality covers all three fields.
 */
package kd.hr.haos.business.util;

import java.util.Date;
import java.util.Objects;

/**
 * 数据id及其生效日期范围；失效日期为 null 时表示长期有效
 */
public class IdAndDateRangeBo {
    private final long id;
    private final Date startDate;
    private final Date endDate;

    public IdAndDateRangeBo(long id, Date startDate, Date endDate) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IdAndDateRangeBo)) {
            return false;
        }
        IdAndDateRangeBo bo = (IdAndDateRangeBo) other;
        // Two entries with the same id but different dates are unequal. StaffCaseDateRangeHelper
        // relies on this so that removing a new (id 0) entry drops only the exact matching one.
        return id == bo.id && Objects.equals(startDate, bo.startDate) && Objects.equals(endDate, bo.endDate);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so the class works in hash sets and maps.
        return Objects.hash(id, startDate, endDate);
    }
}
