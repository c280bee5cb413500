/*
 * Checks whether a staff case's validity range overlaps any other case in a list. buildBo turns a
 * staff case row into an IdAndDateRangeBo, and isDateInterval compares ranges with both ends
 * inclusive, treating a null end as open-ended.
 */
package kd.hr.haos.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制个例（haos_staffcase）生效日期范围（bsed 至 bsled，含两端；bsled 为空时长期有效）的交集判断
 */
public class StaffCaseDateRangeHelper {

    private StaffCaseDateRangeHelper() {
    }

    public static IdAndDateRangeBo buildBo(DynamicObject staffCaseDyn) {
        // Reads the id, bsed and bsled fields; an unsaved row has id 0.
        return new IdAndDateRangeBo(staffCaseDyn.getLong("id"), staffCaseDyn.getDate("bsed"), staffCaseDyn.getDate("bsled"));
    }

    /**
     * 待校验的日期范围是否与集合中其他数据的日期范围有交集。集合可以包含待校验数据本身：已保存的数据（id 不为 0）
     * 不与同 id 的数据比较，新数据（id 为 0）只跳过与之相同的一条；集合为 null 时没有交集
     */
    public static boolean isDateInterval(IdAndDateRangeBo bo, List<IdAndDateRangeBo> boList) {
        if (boList == null) {
            return false;
        }
        List<IdAndDateRangeBo> others = new ArrayList<>(boList);
        if (bo.getId() == 0L) {
            // remove drops only the first element equal on id and both dates, so a second
            // identical new entry still counts as an overlap.
            others.remove(bo);
        } else {
            // Every entry sharing the saved id is dropped, including older versions of the same
            // case.
            others.removeIf(other -> other.getId() == bo.getId());
        }
        // Example: bo covering day 1 to day 31 and another case starting day 31 with no end
        // overlap, because neither start is after the other's end.
        return others.stream().anyMatch(other -> !after(bo.getStartDate(), other.getEndDate())
                && !after(other.getStartDate(), bo.getEndDate()));
    }

    /** 开始日期是否晚于结束日期；开始日期为空视为最早，结束日期为空视为长期有效 */
    private static boolean after(Date start, Date end) {
        // False whenever either side is null, so a null start never ends an overlap and a null end
        // never comes before a start.
        return start != null && end != null && start.after(end);
    }
}
