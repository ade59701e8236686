/*
 * Adds a hook that each benchmark worker calls once after its last execution.
 */
package cn.lanriza.api.benchmark;

public interface AfterExecutor extends Executor {
    void after();
}
