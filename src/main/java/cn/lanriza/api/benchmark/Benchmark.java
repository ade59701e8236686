/*
 * Runs a load test. benchmark() adds up the thread counts of all added runners and submits one
 * pool task per thread, pausing between warm-up batches. It then publishes a start time that
 * releases every worker at once. Each worker calls its runner's before hook and loops over
 * execute, reporting a start and then either a success with elapsed nanoseconds or a failure,
 * before calling the after hook. A latch counted down once per worker lets benchmark() wait for
 * all of them before stopping the reporter and printing totals. The one Reporter receives report
 * calls from every worker thread concurrently.
 */
package cn.lanriza.api.benchmark;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Benchmark {
    private final List<BenchmarkRunner> runners = new ArrayList<BenchmarkRunner>();
    private Reporter reporter = BenchmarkReporter.getDefault();
    private int warmUpThread = 20;
    private int warmUpSeconds = 1;
    /**
     * Stays zero until every worker task has been submitted; workers poll it, so it is volatile
     * and serves as the start gate.
     */
    private volatile long startTimestamp = 0;

    /**
     * Returns a new, independent instance on each call.
     */
    public static Benchmark getInstance(){
        return new Benchmark();
    }

    /**
     * @param reporter 指定报告器
     */
    public Benchmark reporter(Reporter reporter){
        this.reporter = reporter;
        return this;
    }

    /**
     * 配置线程预热参数
     * @param thread 每批次启动的线程数
     * @param seconds 两次启动批次的间隔时间，秒
     */
    public Benchmark threadWarmUp(int thread, int seconds){
        this.warmUpThread = thread;
        this.warmUpSeconds = seconds;
        return this;
    }

    public Benchmark runner(BenchmarkRunner runner){
        this.runners.add(runner);
        return this;
    }

    public void benchmark(){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                reporter.statistics();
            }
        });
        // Prints totals even if the JVM is stopped mid-run; after a normal finish,
        // BenchmarkReporter's own flag turns this second statistics() call into a no-op.
        Runtime.getRuntime().addShutdownHook(thread);
        int threadTotal = 0;
        for (BenchmarkRunner runner : runners) {
            threadTotal += runner.getThread();
        }
        // Sized to the sum of runner threads so each task gets its own thread and all workers run
        // together; a sum of zero makes newFixedThreadPool throw IllegalArgumentException.
        ExecutorService service = Executors.newFixedThreadPool(threadTotal, new ThreadFactory() {
            int count = 1;
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "tester-executor-thread-"+count);
                count ++;
                return thread;
            }
        });
        final CountDownLatch countDownLatch = new CountDownLatch(threadTotal);
        int started = 0;
        for (final BenchmarkRunner runner : runners) {
            for (int i = 0; i < runner.getThread(); i++) {
                service.execute(new Runnable() {
                    public void run() {
                        doStatistics(runner, countDownLatch);
                    }
                });
                started ++;
                // Pauses after every warmUpThread submissions: with 50 threads and the defaults 20
                // and 1, it sleeps one second after the 20th and the 40th; a seconds value of 0
                // disables pauses.
                if(started % warmUpThread == 0 && warmUpSeconds != 0){
                    try {
                        Thread.sleep(warmUpSeconds * 1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    reporter.report(Reporter.MESSAGE, String.format("Thread Launching -- total[%d] run[%d] residue[%d] launch %d thread pre %ds."
                            , threadTotal, started, threadTotal - started, warmUpThread, warmUpSeconds));
                }
            }
        }
        try {
            // Set only after all submissions and pauses, so warm-up time is excluded from the
            // measured run.
            startTimestamp = System.currentTimeMillis();
            reporter.report(Reporter.LAUNCHED_ALL_THREAD, threadTotal);
            // Returns once every worker has counted down, whether it finished its loop or a hook
            // threw.
            countDownLatch.await();
            service.shutdownNow();
            reporter.report(Reporter.BENCHMARK_STOP, null);
            reporter.statistics();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void doStatistics(BenchmarkRunner runner, CountDownLatch countDownLatch){
        long start;
        int count = runner.getCount();
        try {
            runner.before();
            // count 3 yields three executions; count 0 starts at 1 and, with the reset below,
            // never reaches 0.
            long i = Math.max(1, count);
            while (i > 0) {
                // 等待所有线程启动完毕后再开始计时执行
                if(startTimestamp <= 0){
                    try{
                        Thread.sleep(20);
                    }catch (Exception ignore){}
                    continue;
                }
                reporter.report(Reporter.EXECUTE_START, null);
                try {
                    start = System.nanoTime();
                    // BenchmarkRunner.execute rethrows any failure as IllegalStateException, which
                    // lands in the catch below as a failed call; only successful calls report a
                    // time.
                    runner.execute();
                    long time = System.nanoTime() - start;
                    reporter.report(Reporter.EXECUTE_SUCCESS, time);
                } catch (Exception e){
                    reporter.report(Reporter.EXECUTE_FAILED, null);
                }
                // Checked after each call, so with duration 10 a call ending at 10.2s is still
                // counted and then the loop stops.
                if(runner.getDuration() > 0 && (System.currentTimeMillis() - startTimestamp) > runner.getDuration() * 1000L){
                    break;
                }
                // count 为 0 时不限次数，仅由 duration 结束
                i = count == 0 ? 1 : i-1;
            }
            runner.after();
        } finally {
            // Counted down even when a hook throws, so benchmark() never waits forever.
            countDownLatch.countDown();
        }
    }

}
