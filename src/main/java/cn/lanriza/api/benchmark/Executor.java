/*
 * The timed unit of work; any exception it throws is counted as a failed call.
 */
package cn.lanriza.api.benchmark;

public interface Executor {
    void execute() throws Exception;
}
