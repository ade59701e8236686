package cn.lanriza.api.logger;

/**
 * Hands every call on to an slf4j logger.
 */
final class Slf4JILogger implements Logger {
    /**
     * The wrapped slf4j logger. Every method delegates here with unchanged arguments, so level
     * filtering, formatting and output all follow slf4j's binding.
     */
    private final org.slf4j.Logger logger;

    /**
     * Package-private, so only this package wraps slf4j loggers. The argument is stored unchecked,
     * so a null logger fails with NullPointerException on the first call.
     */
    Slf4JILogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    public String getName() {
        // Reports the wrapped logger's name, typically the class or category it was created for.
        return logger.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public void trace(String msg) {
        logger.trace(msg);
    }

    @Override
    public void trace(String format, Object arg) {
        logger.trace(format, arg);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        logger.trace(format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... arguments) {
        // The array is handed on as slf4j's varargs. If its last element is a Throwable that no
        // placeholder consumes, slf4j logs it as the exception.
        logger.trace(format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        // The message is taken literally, not as a format, and the throwable is passed on for
        // slf4j to record.
        logger.trace(msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void debug(String format, Object arg) {
        logger.debug(format, arg);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        logger.debug(format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object... arguments) {
        // The same varargs rule applies at every level: a trailing unconsumed Throwable is treated
        // as the exception.
        logger.debug(format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void info(String format, Object arg) {
        logger.info(format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        logger.info(format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... arguments) {
        // The fixed one- and two-argument forms map onto slf4j's matching overloads, which avoids
        // creating an array per call.
        logger.info(format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(String format, Object arg) {
        logger.warn(format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        logger.warn(format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        // As at the other levels, a warning with a throwable treats the message literally.
        logger.warn(msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(String format, Object arg) {
        logger.error(format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        logger.error(format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        // The error level forwards in the same way as the others; whether the throwable's stack
        // trace is printed depends on the backend.
        logger.error(msg, t);
    }
}
