// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.service;

import java.util.TimeZone;

/** Dates of the platform. */
public class KDDateUtils {
    private KDDateUtils() {
    }

    /** The system's time zone: that of the running environment. */
    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
