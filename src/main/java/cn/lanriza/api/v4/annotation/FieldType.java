package cn.lanriza.api.v4.annotation;

/**
 * Where a {@link Param} goes: a field of the JSON body, a header or a query parameter.
 */
public enum FieldType {
    /**
     * Body is what Param uses when no type is given.
     */
    Body, Header, Parameter
}
