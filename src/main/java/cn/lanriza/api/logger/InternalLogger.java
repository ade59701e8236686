/*
 * Implements the Logger interface without any logging backend. Each call checks the configured
 * level, builds the message text, prefixes it with time, level, process id, thread and logger
 * name, and hands the bytes to a LoggerWriter. Every formatting overload tests its level first,
 * expands SLF4J-style "{}" placeholders with MessageFormatter, then delegates to the plain-message
 * method of the same level, which tests again and calls logger. Throwable overloads append the
 * stack trace on a new line.
 */
package cn.lanriza.api.logger;

import org.slf4j.helpers.MessageFormatter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

class InternalLogger implements Logger {
    /**
     * The shared singleton is read on every call, so a level change made later applies at once to
     * loggers that already exist.
     */
    private final LoggerProperties properties = LoggerProperties.of();
    /**
     * Each InternalLogger builds its own LoggerWriter, so each has its own lock, async queue and
     * file stream.
     */
    private final LoggerWriter writer;
    private final String name;

    public static InternalLogger of(String name) {
        return new InternalLogger(name);
    }

    public InternalLogger(String name) {
        this.name = name;
        this.writer = LoggerWriter.of();
    }

    /**
     * Builds one output line. For example, level "INFO" is padded to " INFO" by %5s, and a thread
     * named "main" is right-aligned in a 15-character field. Longer thread names are not cut. The
     * line ends with "\n".
     */
    private void logger(String level, String message) {
        String log = String.format("%s [%5s] %s --- [%15s] %s : %s\n",
                Util.getCurrentTime(),
                level,
                Util.getProcessId(),
                Thread.currentThread().getName(),
                name,
                message);
        // getBytes uses the platform default charset.
        writer.write(log.getBytes());
    }

    public String getName() {
        return name;
    }

    /**
     * Enabled when the configured level's ordinal is at or below this one. With the default INFO
     * (ordinal 2), TRACE (0) and DEBUG (1) are off, while WARN (3) and ERROR (4) are on.
     */
    public boolean isTraceEnabled() {
        return properties.level().ordinal() <= LoggerLevel.TRACE.ordinal();
    }

    public void trace(String msg) {
        if (isTraceEnabled()) {
            logger("TRACE", msg);
        }
    }

    /**
     * Checking the level before formatting skips the cost of MessageFormatter when TRACE is off.
     * The delegated trace(String) checks again before writing.
     */
    public void trace(String format, Object arg) {
        if (isTraceEnabled()) {
            trace(MessageFormatter.format(format, arg).getMessage());
        }

    }

    public void trace(String format, Object arg1, Object arg2) {
        if (isTraceEnabled()) {
            trace(MessageFormatter.format(format, arg1, arg2).getMessage());
        }

    }

    /**
     * arrayFormat fills the placeholders from the array in order. Only getMessage is used.
     */
    public void trace(String format, Object... arguments) {
        if (isTraceEnabled()) {
            trace(MessageFormatter.arrayFormat(format, arguments).getMessage());
        }
    }

    /**
     * Message and stack trace are joined into one string, so they reach the writer as a single
     * line block.
     */
    public void trace(String msg, Throwable t) {
        if (isTraceEnabled()) {
            trace(msg + "\n" + getThrowableStr(t));
        }
    }

    public boolean isDebugEnabled() {
        return properties.level().ordinal() <= LoggerLevel.DEBUG.ordinal();
    }

    public void debug(String msg) {
        if (isDebugEnabled()) {
            logger("DEBUG", msg);
        }
    }

    public void debug(String format, Object arg) {
        if (isDebugEnabled()) {
            debug(MessageFormatter.format(format, arg).getMessage());
        }
    }

    public void debug(String format, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            debug(MessageFormatter.format(format, arg1, arg2).getMessage());
        }
    }

    public void debug(String format, Object... arguments) {
        if (isDebugEnabled()) {
            debug(MessageFormatter.arrayFormat(format, arguments).getMessage());
        }
    }

    public void debug(String msg, Throwable t) {
        if (isDebugEnabled()) {
            debug(msg + "\n" + getThrowableStr(t));
        }
    }

    public boolean isInfoEnabled() {
        return properties.level().ordinal() <= LoggerLevel.INFO.ordinal();
    }

    public void info(String msg) {
        if (isInfoEnabled()) {
            logger("INFO", msg);
        }
    }

    public void info(String format, Object arg) {
        if (isInfoEnabled()) {
            info(MessageFormatter.format(format, arg).getMessage());
        }
    }

    public void info(String format, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            info(MessageFormatter.format(format, arg1, arg2).getMessage());
        }
    }

    public void info(String format, Object... arguments) {
        if (isInfoEnabled()) {
            info(MessageFormatter.arrayFormat(format, arguments).getMessage());
        }
    }

    public void info(String msg, Throwable t) {
        if (isInfoEnabled()) {
            info(msg + "\n" + getThrowableStr(t));
        }
    }

    public boolean isWarnEnabled() {
        return properties.level().ordinal() <= LoggerLevel.WARN.ordinal();
    }

    public void warn(String msg) {
        if (isWarnEnabled()) {
            logger("WARN", msg);
        }
    }

    public void warn(String format, Object arg) {
        if (isWarnEnabled()) {
            warn(MessageFormatter.format(format, arg).getMessage());
        }

    }

    public void warn(String format, Object... arguments) {
        if (isWarnEnabled()) {
            warn(MessageFormatter.arrayFormat(format, arguments).getMessage());
        }
    }

    public void warn(String format, Object arg1, Object arg2) {
        if (isWarnEnabled()) {
            warn(MessageFormatter.format(format, arg1, arg2).getMessage());
        }

    }

    public void warn(String msg, Throwable t) {
        if (isWarnEnabled()) {
            warn(msg + "\n" + getThrowableStr(t));
        }
    }

    public boolean isErrorEnabled() {
        return properties.level().ordinal() <= LoggerLevel.ERROR.ordinal();
    }

    public void error(String msg) {
        if (isErrorEnabled()) {
            logger("ERROR", msg);
        }
    }

    public void error(String format, Object arg) {
        if (isErrorEnabled()) {
            error(MessageFormatter.format(format, arg).getMessage());
        }
    }

    public void error(String format, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            error(MessageFormatter.format(format, arg1, arg2).getMessage());
        }
    }

    public void error(String format, Object... arguments) {
        if (isErrorEnabled()) {
            error(MessageFormatter.arrayFormat(format, arguments).getMessage());
        }
    }

    public void error(String msg, Throwable t) {
        if (isErrorEnabled()) {
            error(msg + "\n" + getThrowableStr(t));
        }
    }

    /**
     * Renders the stack trace into an in-memory buffer and decodes it with the default charset. t
     * must be non-null for printStackTrace to be called.
     */
    private String getThrowableStr(Throwable t) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(stream));
        return stream.toString();
    }

}
