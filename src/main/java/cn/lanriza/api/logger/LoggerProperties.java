/*
 * Holds one shared, mutable set of logging settings that InternalLogger, LoggerWriter and
 * LoggerFactory read when they need them. Defaults come from the fcs-api4.debug system property at
 * construction. Each fluent setter logs the old and new value through a lazily obtained logger,
 * checks the value with Args and stores it. It returns this so that calls can be chained.
 */
package cn.lanriza.api.logger;

import cn.lanriza.api.Args;

import java.util.concurrent.TimeUnit;

public class LoggerProperties {

    /**
     * Filled on first use by log(), not at class load.
     */
    private static Logger log;

    /**
     * Created during class initialization, so of() always returns this one instance.
     */
    private static final LoggerProperties PROPERTIES = new LoggerProperties();

    /**
     * 注解是否自己的logger,即使项目中有引入slf4j等日志依赖
     */
    private boolean force;

    /**
     * 日志级别：TRACE,DEBUG,INFO,WARN,ERROR
     */
    private LoggerLevel level;

    /**
     * 是否在控制台打印日志
     */
    private boolean consoleEnabled;

    /**
     * 是否在文件记录日志
     */
    private boolean fileEnabled = false;

    /**
     * 日志输出路径
     */
    private String filepath = "log";

    /**
     * 日志文件名称
     */
    private String filename = "api.log";

    /**
     * 日志文件大小
     */
    private long fileSize = 50 * 1024 * 1024L;

    /**
     * 日志最大保存的文件个数
     */
    private int fileHistory = 20;

    /**
     * 是否异步写入日志
     */
    private boolean async = false;

    /**
     * 异步写入日志最大内存
     */
    private int asyncSize = 50 * 1024 * 1024;

    /**
     * 异步写入日志最大内存或超过该时间间隔写入日志，主要防止内存占用过大或长时间不写入
     */
    private long asyncFrequency = 3000;

    public static LoggerProperties of() {
        return PROPERTIES;
    }

    /**
     * parseBoolean accepts "true" in any case. Debug mode gives DEBUG level, forced internal
     * logger and console output. Otherwise the level is INFO with console and file both off, so
     * the internal logger prints nothing until one of them is enabled.
     */
    LoggerProperties() {
        boolean debugger = Boolean.parseBoolean(System.getProperty("fcs-api4.debug", "false"));
        this.level = debugger ? LoggerLevel.DEBUG : LoggerLevel.INFO;
        this.force = debugger;
        this.consoleEnabled = debugger;
    }

    public boolean force() {
        return force;
    }

    /**
     * The change is logged before the Args check and assignment. force is read only inside
     * LoggerFactory.getLogger, so loggers created earlier keep the backend they already have.
     */
    public LoggerProperties force(boolean force) {
        log().info("Set fcs-api4.log.force from [{}] to [{}]", this.force, force);
        this.force = force;
        return this;
    }

    public boolean async() {
        return async;
    }

    public LoggerProperties async(boolean async) {
        log().info("Set fcs-api4.log.async from [{}] to [{}]", this.async, async);
        this.async = async;
        return this;
    }

    public boolean consoleEnabled() {
        return consoleEnabled;
    }

    public LoggerProperties consoleEnabled(boolean consoleEnabled) {
        log().info("Set fcs-api4.log.console-enabled from [{}] to [{}]", this.consoleEnabled, consoleEnabled);
        this.consoleEnabled = consoleEnabled;
        return this;
    }

    public boolean fileEnabled() {
        return fileEnabled;
    }

    public LoggerProperties fileEnabled(boolean fileEnabled) {
        log().info("Set fcs-api4.log.file-enabled from [{}] to [{}]", this.fileEnabled, fileEnabled);
        this.fileEnabled = fileEnabled;
        return this;
    }

    public LoggerLevel level() {
        return level;
    }

    /**
     * Each InternalLogger's enabled checks compare against this value on every call.
     */
    public LoggerProperties level(LoggerLevel level) {
        log().info("Set fcs-api4.log.level from [{}] to [{}]", this.level, level);
        this.level = Args.notNull(level, "level");
        return this;
    }

    public String filepath() {
        return filepath;
    }

    public LoggerProperties filepath(String filepath) {
        log().info("Set fcs-api4.log.filepath from [{}] to [{}]", this.filepath, filepath);
        this.filepath = Args.notBlank(filepath, "filepath");
        return this;
    }

    public String filename() {
        return filename;
    }

    public LoggerProperties filename(String filename) {
        log().info("Set fcs-api4.log.filename from [{}] to [{}]", this.filename, filename);
        this.filename = Args.notBlank(filename, "filename");
        return this;
    }

    public long fileSize() {
        return fileSize;
    }

    /**
     * Compared against the current file's length before each file write. The file rolls once its
     * length is strictly greater than this.
     */
    public LoggerProperties fileSize(long fileSize) {
        log().info("Set fcs-api4.log.file-size from [{}] bytes to [{}] bytes", this.fileSize, fileSize);
        this.fileSize = Args.positive(fileSize, "fileSize");
        return this;
    }

    public int fileHistory() {
        return fileHistory;
    }

    public LoggerProperties fileHistory(int fileHistory) {
        log().info("Set fcs-api4.log.file-history from [{}] to [{}]", this.fileHistory, fileHistory);
        this.fileHistory = Args.positive(fileHistory, "fileHistory");
        return this;
    }

    public int asyncSize() {
        return asyncSize;
    }

    /**
     * Total of queued, unwritten bytes at which the writing thread drains the async queue itself
     * instead of waiting for the timer.
     */
    public LoggerProperties asyncSize(int asyncSize) {
        log().info("Set fcs-api4.log.async-size from [{}] bytes to [{}] bytes", this.asyncSize, asyncSize);
        this.asyncSize = Args.positive(asyncSize, "asyncSize");
        return this;
    }

    public long asyncFrequency() {
        return asyncFrequency;
    }

    /**
     * Stores milliseconds; for example, (5, TimeUnit.SECONDS) stores 5000. LoggerWriter reads this
     * only when it creates its async queue, so a later change does not alter a schedule that is
     * already running.
     */
    public LoggerProperties asyncFrequency(int time, TimeUnit unit) {
        Args.notNegative(time, "time");
        Args.notNull(unit, "time-unit");
        log().info("Set fcs-api4.log.async-frequency from [{}] ms to [{}] ms", asyncFrequency, unit.toMillis(time));
        this.asyncFrequency = unit.toMillis(time);
        return this;
    }

    /**
     * Lazy because a static initializer would run before PROPERTIES is assigned. getLogger calls
     * of().force(), which would then see null. Synchronization keeps two threads from each
     * creating a logger.
     */
    static synchronized Logger log() {
        if (log == null) {
            log = LoggerFactory.getLogger(LoggerProperties.class);
        }
        return log;
    }
}
