/*
 * Collects benchmark events into atomic counters and prints progress and totals. report()
 * dispatches on event identity. Execution events update counts and microsecond timings. The launch
 * event records the start time and thread count and starts a periodic printer on a daemon thread,
 * and the stop event cancels that printer. statistics() derives totals, TPS and round-trip times
 * from the same counters once, and every line of output goes through writeReport to the console,
 * the optional stream, or both.
 */
package cn.lanriza.api.benchmark;

import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class BenchmarkReporter implements Reporter {

    /**
     * Starts are counted here and outcomes in the next two, so a call still running appears only
     * in requestCounts.
     */
    final AtomicLong requestCounts = new AtomicLong(0);
    final AtomicLong successCounts = new AtomicLong(0);
    final AtomicLong failedCounts = new AtomicLong(0);
    /**
     * Sum of successful execution times in microseconds, not nanoseconds.
     */
    final AtomicLong timeConsuming = new AtomicLong(0);
    /**
     * Min and max are checked and set under this reporter's lock, so concurrent successes keep
     * every extreme value.
     */
    volatile long maxTimeConsuming = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first recorded success replaces it.
     */
    volatile long minTimeConsuming = Integer.MAX_VALUE;

    /**
     * Set when all threads are launched; statistics() measures duration from here.
     */
    volatile long startTimestamp = 0;
    long thread = 0;
    /**
     * Kept so BENCHMARK_STOP can cancel the periodic printer; cancel(true) also interrupts a print
     * in progress.
     */
    private ScheduledFuture<?> future;

    private final int frequency;
    private final boolean consoleEnabled;
    private final OutputStream stream;
    /**
     * Set after the first statistics() call so later calls, such as the shutdown hook after a
     * normal finish, print nothing.
     */
    private boolean statistics = false;

    public static BenchmarkReporter getDefault(){
        // One-second interval, console output, no stream.
        return new BenchmarkReporter(1, true, null);
    }

    public static BenchmarkReporter getInstance(int frequency, boolean consoleEnabled, OutputStream stream){
        return new BenchmarkReporter(frequency, consoleEnabled, stream);
    }

    BenchmarkReporter(int frequency, boolean consoleEnabled, OutputStream stream){
        this.frequency = frequency;
        this.consoleEnabled = consoleEnabled;
        this.stream = stream;
    }

    public <T> void report(Reporter.Event<T> event, T t) {
        if(event == EXECUTE_START){
            requestCounts.incrementAndGet();
        } else if(event == EXECUTE_SUCCESS){
            successCounts.incrementAndGet();
            // Converts nanoseconds to microseconds: 2,500,000 ns becomes 2500, shown later as
            // 2.500ms.
            long timeout = (Long) t / 1000;
            synchronized (this) {
                if(timeout < minTimeConsuming) {
                    minTimeConsuming = timeout;
                }
                if(timeout > maxTimeConsuming){
                    maxTimeConsuming = timeout;
                }
            }
            timeConsuming.addAndGet(timeout);
        } else if(event == EXECUTE_FAILED){
            failedCounts.incrementAndGet();
        } else if(event == LAUNCHED_ALL_THREAD){
            startTimestamp = System.currentTimeMillis();
            thread = (Integer)t;
            writeReport("All thread Launched, total " + thread);
            future = report();
        } else if(event == MESSAGE){
            writeReport((String) t);
        } else if(event == BENCHMARK_STOP){
            future.cancel(true);
        }
    }

    public void statistics() {
        if(!statistics) {
            // TPS divides by this, taken as at least 1ms; zero successes makes the average RTT NaN.
            long duration = System.currentTimeMillis() - startTimestamp;
            // TPS uses milliseconds, so 5000 successes over 2500 ms gives 5000*1000/2500 = 2000;
            // average RTT is summed microseconds divided by 1000, then by successes.
            String builder = "Threads: " + thread + ", Duration: " + (duration / 1000) + "s\n" +
                    "Total Request: " + requestCounts.get() + ", "
                    + "Success Request: " + successCounts.get() + ", "
                    + "Failed Request: " + failedCounts.get() + "\n"
                    + String.format("Success Request Average TPS: %d\n", successCounts.get() * 1000 / Math.max(1, duration))
                    + String.format("Success Request Average RTT: %.3fms\n", (double)timeConsuming.get() / 1000 / successCounts.get())
                    + String.format("Success Request Max Time-consuming: %8.3fms\n", (double)maxTimeConsuming / 1000)
                    + String.format("Success Request Min Time-consuming: %8.3fms\n", (double)minTimeConsuming / 1000)
                    + "Test stopped......";
            writeReport(builder);
            statistics = true;
        }
    }

    void writeReport(String reports){
        try {
            if (consoleEnabled) {
                System.out.println(reports);
            }
            if (stream != null) {
                // Uses the platform default charset; a write error is printed and dropped, so it
                // does not propagate to the caller.
                stream.write(reports.getBytes());
                stream.write("\n".getBytes());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prints one progress line every frequency seconds, the first after one interval; the daemon
     * thread does not keep the JVM alive.
     */
    ScheduledFuture<?> report(){
        final String format = "%1$tC%1$1ty-%1$tm-%1$td %1$tH:%1$tM:%1$tS success: %2$09d  failed: %3$06d  TPS: %4$06d  RTT: %5$03.03fms";
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "tester-report-thread");
                thread.setDaemon(true);
                return thread;
            }
        });
        return executor.scheduleWithFixedDelay(new Runnable(){
            // Snapshot from the previous tick; deltas against it give per-interval figures.
            private long lastCounts = 0;
            private long lastTimeConsuming = 0;
            public void run() {
                try {
                    long success = successCounts.get();
                    long failed = failedCounts.get();
                    long timeout = timeConsuming.get();
                    // Successes since the last tick, so it equals per-second throughput only when
                    // frequency is 1.
                    long tps = success - lastCounts;
                    // Interval mean in ms: 500,000 µs over 200 successes gives 500000/1000/200 =
                    // 2.5; an idle interval prints 0.
                    float rtt = (float) (tps == 0 ? 0 : (timeout - lastTimeConsuming) / 1000.0 / tps);
                    lastCounts = success;
                    lastTimeConsuming = timeout;
                    writeReport(String.format(format
                            , System.currentTimeMillis(), success, failed, tps, rtt));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, frequency, frequency, TimeUnit.SECONDS);
    }
}
