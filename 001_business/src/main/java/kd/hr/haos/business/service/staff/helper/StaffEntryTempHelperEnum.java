/*
 * Lists the prefixes of the position, job and labor relation type dimensions; getMultiPrefixList
 * returns them in declaration order, c, d, e.
 */
package kd.hr.haos.business.service.staff.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 编制信息的多维度分录（岗位、职位、用工关系类型），均为使用组织分录的子分录
 */
public enum StaffEntryTempHelperEnum {
    POSITION("c"),
    JOB("d"),
    LABOR_REL_TYPE("e");

    private final String prefix;

    StaffEntryTempHelperEnum(String prefix) {
        this.prefix = prefix;
    }

    /**
     * 多维度分录的前缀：c、d、e
     */
    public static List<String> getMultiPrefixList() {
        return Arrays.stream(values()).map(entry -> entry.prefix).collect(Collectors.toList());
    }
}
