/*
 * Exposes the fixed id of the platform root org through a static getter. The private constructor
 * prevents instances.
 */
package kd.hr.haos.common.util;

/**
 * 平台根组织工具
 */
public class PlatformRootUtils {
    /** 平台根组织id */
    private static final long ROOT_ID_OF_PLATFORM = 100000L;

    private PlatformRootUtils() {
    }

    /**
     * 平台根组织（行政组织树的根）的id
     */
    public static long getLongRootIdOfPlatform() {
        return ROOT_ID_OF_PLATFORM;
    }
}
