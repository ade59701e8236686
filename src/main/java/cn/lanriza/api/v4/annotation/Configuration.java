package cn.lanriza.api.v4.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where the YAML configuration of a service interface is found.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Configuration {
    /**
     * The file path, the class path resource name, or the name of the variable or property holding
     * the path, as location says.
     */
    String value();

    Location location() default Location.CLASSPATH;

    enum Location {
        /** a file path */
        PATH,
        /** a class path resource */
        CLASSPATH,
        /** an environment variable holding the file path */
        ENVIRONMENT,
        /** a JVM system property holding the file path */
        JVM_PROPERTY
    }
}
