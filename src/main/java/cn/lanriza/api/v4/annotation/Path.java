package cn.lanriza.api.v4.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service path a proxy method posts to, such as "/E150".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Path {
    /**
     * Read by reflection from the proxy method, since retention is RUNTIME.
     */
    String value();
}
