/*
 * Adds a hook that each benchmark worker calls once before its first execution.
 */
package cn.lanriza.api.benchmark;

public interface BeforeExecutor extends Executor {
    void before();
}
