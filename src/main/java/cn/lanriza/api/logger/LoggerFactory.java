/*
 * Chooses the Logger for a class: the internal logger when force is set or SLF4J cannot be loaded,
 * otherwise an SLF4J-backed one created by reflection.
 */
package cn.lanriza.api.logger;

public abstract class LoggerFactory {
    public abstract Logger logger(Class<?> clazz);

    public static Logger getLogger(Class<?> clazz) {
        if (LoggerProperties.of().force()) {
            return InternalLogger.of(clazz.getName());
        }
        try {
            // 检查是否存在slf4j绑定，不存在时抛出异常并回退到内部logger
            Class.forName("org.slf4j.impl.StaticLoggerBinder");
            // Loaded by name rather than referenced directly. Any failure while probing or
            // instantiating lands in the catch block and falls back.
            LoggerFactory factory = (LoggerFactory) Class.forName("cn.lanriza.api.logger.Slf4jLoggerFactory").newInstance();
            return factory.logger(clazz);
        } catch (Exception ignored) {
            return InternalLogger.of(clazz.getName());
        }
    }
}
