package cn.lanriza.api.v4.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a proxy method argument as a body field, header or parameter; on the method, the body field of the
 * response that is returned.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Param {
    String value();

    // Without a type, the argument becomes a field of the JSON body.
    FieldType type() default FieldType.Body;

    // Without convert, byte arrays go out as Base64. The *2BIN values turn response text back into
    // bytes.
    Convert convert() default Convert.BIN2B64;

    /**
     * How byte arrays are turned into JSON text and back.
     */
    enum Convert {
        /** bytes as text in the default charset */
        CONST,
        /** bytes as hex */
        BIN2HEX,
        /** hex back to bytes */
        HEX2BIN,
        /** bytes as Base64 */
        BIN2B64,
        /** Base64 back to bytes */
        B642BIN
    }
}
