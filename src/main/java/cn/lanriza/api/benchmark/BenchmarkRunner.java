/*
 * Describes one group of benchmark workers: thread count, calls per worker, time limit, and the
 * before, body and after steps. The static builder overloads accept whichever executor interface
 * the caller implements and fill any missing hook with a no-op. The Builder's values are copied
 * into final fields at build time. Benchmark reads these settings and calls before, execute and
 * after on each worker thread.
 */
package cn.lanriza.api.benchmark;

import cn.lanriza.api.Args;

public final class BenchmarkRunner implements Runner {
    private final int thread;
    private final int count;
    private final int duration;
    private final BeforeExecutor before;
    private final AfterExecutor afterExecutor;
    private final Executor executor;
    private final boolean showError;

    public static Builder builder(final Executor executor){
        // The no-op hooks forward execute to the wrapped executor, but this class calls only their
        // before and after methods.
        return new Builder(executor, new BeforeExecutor() {
            public void before() {}
            public void execute() throws Exception {
                executor.execute();
            }
        }, new AfterExecutor() {
            public void after() {}
            public void execute() throws Exception {
                executor.execute();
            }
        });
    }

    public static Builder builder(Runner runner){
        // A Runner fills all three roles, so the same object is passed for each; Java picks this
        // overload for any argument typed as Runner, since it is the most specific.
        return new Builder(runner, runner, runner);
    }

    public static Builder builder(final BeforeExecutor before){
        return new Builder(before, before, new AfterExecutor() {
            public void after() {}
            public void execute() throws Exception {
                before.execute();
            }
        });
    }

    public static Builder builder(final AfterExecutor afterExecutor){
        return new Builder(afterExecutor, new BeforeExecutor() {
            public void before() {}
            public void execute() throws Exception {
                afterExecutor.execute();
            }
        }, afterExecutor);
    }

    BenchmarkRunner(Builder builder){
        this.thread = builder.thread;
        this.count = builder.count;
        this.duration = builder.duration;
        this.before = builder.before;
        this.afterExecutor = builder.afterExecutor;
        this.executor = builder.executor;
        this.showError = builder.showError;
    }

    public int getThread() {
        return thread;
    }

    public int getCount() {
        return count;
    }

    public int getDuration() {
        return duration;
    }

    public void after() {
        afterExecutor.after();
    }

    public void before() {
        before.before();
    }

    /**
     * Wraps every failure in IllegalStateException so Benchmark's catch counts it as failed;
     * showError only adds a printed stack trace first.
     */
    public void execute() {
        try {
            executor.execute();
        } catch (Exception e){
            if(showError) {
                e.printStackTrace();
            }
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        /**
         * Defaults are one thread, count 0 meaning no call limit, and duration 0 meaning no time
         * limit.
         */
        private int thread = 1;
        private int count = 0;
        private int duration = 0;
        private final Executor executor;
        private final BeforeExecutor before;
        private final AfterExecutor afterExecutor;
        private boolean showError = false;

        Builder(Executor executor, BeforeExecutor before, AfterExecutor afterExecutor){
            this.executor = Args.notNull(executor, "executor");
            this.before = before;
            this.afterExecutor = afterExecutor;
        }

        public Builder thread(int thread){
            this.thread = Args.notNegative(thread, "thread");
            return this;
        }

        public Builder count(int count){
            this.count = Args.notNegative(count, "count");
            return this;
        }

        public Builder showError(){
            this.showError = true;
            return this;
        }

        public Builder duration(int duration){
            this.duration = Args.notNegative(duration, "duration");
            return this;
        }

        /**
         * Each build copies the current settings, so one Builder can produce several runners with
         * different settings.
         */
        public BenchmarkRunner build(){
            return new BenchmarkRunner(this);
        }
    }
}
