package cn.lanriza.api.utils;

/**
 * Takes one value and returns nothing.
 */
public interface Consumer<T> {
    /**
     * Unlike java.util.function.Consumer, the method is apply, not accept.
     */
    void apply(T t);
}
