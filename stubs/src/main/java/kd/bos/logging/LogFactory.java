// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            private String text(String message, Object... args) {
                return args == null || args.length == 0 ? message : message + " " + java.util.Arrays.toString(args);
            }

            @Override
            public void info(String message, Object... args) {
                // This stub logs info at java.util.logging's FINE level, which the default
                // configuration hides, unlike the platform's info level; isInfoEnabled checks FINE
                // too.
                logger.fine(() -> text(message, args));
            }

            @Override
            public void warn(String message, Object... args) {
                logger.warning(() -> text(message, args));
            }

            @Override
            public void error(String message, Object... args) {
                logger.severe(() -> text(message, args));
            }

            @Override
            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, String.valueOf(error.getMessage()), error);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
