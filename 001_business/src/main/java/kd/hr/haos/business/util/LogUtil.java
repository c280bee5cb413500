/*
 * Wraps a platform Log so info messages are built only when info logging is enabled.
 */
package kd.hr.haos.business.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;

/**
 * 日志工具：只在对应日志级别开启时才生成日志内容
 */
public class LogUtil {

    private final Log logger;

    public LogUtil(Log logger) {
        this.logger = logger;
    }

    /**
     * info 级别开启时，生成并输出日志内容
     *
     * @param message 日志内容的生成方法
     */
    public void infoIfEnabled(Supplier<String> message) {
        // The supplier runs only inside this check, so costly message building is skipped when
        // info is off.
        if (logger.isInfoEnabled()) {
            logger.info(message.get());
        }
    }
}
