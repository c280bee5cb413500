/*
 * Builds the custom parameter map that makes the HR data permission service compute organisation
 * permission for one structure project.
 */
package kd.hr.haos.business.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据权限参数工具
 */
public class HAOSPermUtils {

    /** 按结构项目取数据权限的自定义参数键前缀，后接权限字段 */
    private static final String STRUCT_PROJECT_PROP_PREFIX = "hr_dataperm_structprojectid_prop_";

    private HAOSPermUtils() {
    }

    /**
     * 调用 HR 数据权限服务时的自定义参数：按结构项目计算组织权限。
     * 例如字段 boid、结构项目 1010 得到 {"hr_dataperm_structprojectid_prop_boid": [1010]}
     */
    public static Map<String, Object> getStructProjectCustomInParam(String propKey, Long structProjectId) {
        Map<String, Object> param = new HashMap<>(1);
        // The value is a one-element list holding the project id; a null id gives a list holding
        // null.
        param.put(STRUCT_PROJECT_PROP_PREFIX + propKey, Collections.singletonList(structProjectId));
        return param;
    }
}
