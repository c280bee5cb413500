/*
 * Measures elapsed time in log lines. The constructor starts the clock, and each check logs the
 * time since the previous check and since the start, then moves the previous mark forward. end
 * logs only the total. start and startForError both reset the clock and differ only in log level.
 */
package kd.hr.haos.business.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 耗时日志：记录起点后，每次 check 输出距上一次检查（或起点）的耗时与总耗时。
 * 带 ForError 的方法以 error 级别输出，便于在只保留错误日志的环境中查看。
 */
public class TimeLogger {
    private static final Log LOGGER = LogFactory.getLog(TimeLogger.class);

    /**
     * Set by start or startForError; never changed by checks.
     */
    private long startTime;

    /**
     * Advanced by every check, so each check measures its own step.
     */
    private long lastTime;

    private TimeLogger() {
        start();
    }

    /**
     * 创建时即以当前时间为起点
     */
    public static TimeLogger create() {
        return new TimeLogger();
    }

    public void start() {
        startTime = System.currentTimeMillis();
        // Resetting both marks makes the first check after a restart measure from the restart.
        lastTime = startTime;
        LOGGER.info("TimeLogger start");
    }

    public void startForError() {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        LOGGER.error("TimeLogger start");
    }

    public void check(String message) {
        LOGGER.info(text(message));
    }

    public void checkForError(String message) {
        LOGGER.error(text(message));
    }

    /**
     * 输出自起点以来的总耗时
     */
    public void end() {
        LOGGER.info("TimeLogger end, total cost {}ms", System.currentTimeMillis() - startTime);
    }

    private String text(String message) {
        long now = System.currentTimeMillis();
        String text = message + " cost " + (now - lastTime) + "ms, total " + (now - startTime) + "ms";
        // Updated after the text is built, so the reported step covers the interval just ended.
        lastTime = now;
        return text;
    }
}
