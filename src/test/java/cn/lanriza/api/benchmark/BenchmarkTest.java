package cn.lanriza.api.benchmark;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class BenchmarkTest {

    @Test
    void runsEveryExecutionAndEndsWhenAHookThrows() {
        AtomicInteger calls = new AtomicInteger();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Benchmark.getInstance().reporter(BenchmarkReporter.getInstance(1, false, out))
                .runner(BenchmarkRunner.builder(calls::incrementAndGet).thread(2).count(3).build()).benchmark();
        assertEquals(6, calls.get());
        assertTrue(out.toString().contains("Success Request: 6"), out.toString());

        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Benchmark.getInstance()
                .reporter(BenchmarkReporter.getInstance(1, false, null))
                .runner(BenchmarkRunner.builder(new BeforeExecutor() {
                    public void before() {
                        throw new IllegalStateException("before failed");
                    }

                    public void execute() {
                    }
                }).build()).benchmark());
    }
}
