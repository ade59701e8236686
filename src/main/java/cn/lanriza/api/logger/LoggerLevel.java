/*
 * Declaration order sets severity, so ordinal comparisons treat TRACE as lowest.
 */
package cn.lanriza.api.logger;

public enum LoggerLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
