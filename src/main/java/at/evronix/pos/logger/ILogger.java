package at.evronix.pos.logger;

/**
 * Logging interface of the ECR library. An application hands in its own implementation through
 * {@link LogManager#setLogger(ILogger)}.
 */
public interface ILogger {

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    void fatal(Object message);

    void fatal(Object message, Throwable t);
}
