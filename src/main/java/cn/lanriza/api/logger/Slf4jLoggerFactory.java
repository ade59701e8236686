/*
 * Builds Loggers backed by SLF4J, wrapping each SLF4J logger in Slf4JILogger.
 */
package cn.lanriza.api.logger;

final class Slf4jLoggerFactory extends LoggerFactory {

    @Override
    public Logger logger(Class<?> clazz) {
        org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(clazz);
        return new Slf4JILogger(logger);
    }
}
