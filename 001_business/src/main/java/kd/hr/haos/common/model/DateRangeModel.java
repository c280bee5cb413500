/*
 * One segment of the manager timeline, with both ends inclusive and held as start-of-day times,
 * together with the managers in office during it. The comparator orders segments newest first.
 * isRangeJoint tests overlap when assigning managers, and canCombine merges neighbouring segments
 * that have the same managers.
 */
package kd.hr.haos.common.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * 时间轴上的一段日期（开始、结束均含当天，取当天零点）及这段日期内任职的负责人
 */
public class DateRangeModel {

    private ZonedDateTime startDate;

    private ZonedDateTime endDate;

    /**
     * Final and created empty, so callers fill it through the getter.
     */
    private final List<MainPersonModel> mainPersonModelList = new ArrayList<>();

    public DateRangeModel(ZonedDateTime startDate, ZonedDateTime endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * 按开始日期从晚到早排列
     */
    public static Comparator<DateRangeModel> getDateComparator() {
        // Compares instants, newest start first.
        return Comparator.comparing(DateRangeModel::getStartDate).reversed();
    }

    /**
     * 与日期段 [start, end] 是否有重叠的日期
     */
    public boolean isRangeJoint(ZonedDateTime start, ZonedDateTime end) {
        // Both ends are inclusive: a segment from day 1 to day 10 overlaps a query from day 10 to
        // day 15.
        return !end.isBefore(startDate) && !start.isAfter(endDate);
    }

    /**
     * 本段与紧接在其前面的一段能否合并：前一段结束的次日是本段的开始日期，且两段的负责人相同
     */
    public boolean canCombine(DateRangeModel earlier) {
        // Compares local dates only, so an earlier segment ending on day 5 is adjacent to this one
        // when this starts on day 6.
        boolean adjacent = earlier.getEndDate().plusDays(1).toLocalDate().equals(startDate.toLocalDate());
        // Set comparison ignores order and duplicates. MainPersonModel keeps Object equality, so
        // the lists match only when they hold the same model instances.
        return adjacent && new HashSet<>(mainPersonModelList).equals(new HashSet<>(earlier.getMainPersonModelList()));
    }

    public ZonedDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(ZonedDateTime startDate) {
        this.startDate = startDate;
    }

    public ZonedDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(ZonedDateTime endDate) {
        this.endDate = endDate;
    }

    public List<MainPersonModel> getMainPersonModelList() {
        return mainPersonModelList;
    }
}
