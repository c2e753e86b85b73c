package at.evronix.pos.logger;

import org.apache.log4j.Logger;

/**
 * Hands out the library's logger. Classes keep the logger in static fields, so getLogger()
 * returns a logger that forwards to whichever logger is set at the time of each call: a later
 * setLogger also reaches loggers taken earlier. Until setLogger is called, log4j is used.
 */
public final class LogManager {

    private static volatile ILogger logger = new Log4jLogger(Logger.getLogger("at.evronix"));

    private static final ILogger FORWARDER = new ILogger() {
        public void debug(Object message) { logger.debug(message); }
        public void debug(Object message, Throwable t) { logger.debug(message, t); }
        public void info(Object message) { logger.info(message); }
        public void info(Object message, Throwable t) { logger.info(message, t); }
        public void warn(Object message) { logger.warn(message); }
        public void warn(Object message, Throwable t) { logger.warn(message, t); }
        public void error(Object message) { logger.error(message); }
        public void error(Object message, Throwable t) { logger.error(message, t); }
        public void fatal(Object message) { logger.fatal(message); }
        public void fatal(Object message, Throwable t) { logger.fatal(message, t); }
    };

    private LogManager() {
    }

    public static ILogger getLogger() {
        return FORWARDER;
    }

    /**
     * @param newLogger the logger every library class writes to from now on; null goes back to log4j
     */
    public static void setLogger(ILogger newLogger) {
        logger = newLogger != null ? newLogger : new Log4jLogger(Logger.getLogger("at.evronix"));
    }

    private static final class Log4jLogger implements ILogger {
        private final Logger log;

        Log4jLogger(Logger log) {
            this.log = log;
        }

        public void debug(Object message) { log.debug(message); }
        public void debug(Object message, Throwable t) { log.debug(message, t); }
        public void info(Object message) { log.info(message); }
        public void info(Object message, Throwable t) { log.info(message, t); }
        public void warn(Object message) { log.warn(message); }
        public void warn(Object message, Throwable t) { log.warn(message, t); }
        public void error(Object message) { log.error(message); }
        public void error(Object message, Throwable t) { log.error(message, t); }
        public void fatal(Object message) { log.fatal(message); }
        public void fatal(Object message, Throwable t) { log.fatal(message, t); }
    }
}
