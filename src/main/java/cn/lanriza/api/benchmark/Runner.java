/*
 * Combines the body and both hooks so one object can fill every runner role.
 */
package cn.lanriza.api.benchmark;

public interface Runner extends Executor, BeforeExecutor, AfterExecutor {
}
