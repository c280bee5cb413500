package kd.hr.haos.common.constants.masterdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 行政组织常量
 */
public interface AdminOrgConstants {

    /** 行政组织结构（结构项目） */
    Long ADMINORG_STRUCT = 1010L;

    /** 行政组织类型标准：公司、区域 */
    List<Long> ADMIN_ORG_TYPE_COMPANY_AND_AREA = Collections.unmodifiableList(Arrays.asList(1020L, 1030L));
}
