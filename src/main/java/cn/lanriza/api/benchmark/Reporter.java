/*
 * Declares the events a benchmark reports and the sink that receives them; each Event's type
 * parameter fixes the payload type report() accepts.
 */
package cn.lanriza.api.benchmark;

public interface Reporter {

    public static Event<Void> BENCHMARK_START = new Event<Void>("BENCHMARK_START");

    public static Event<Void> EXECUTE_START = new Event<Void>("EXECUTE_START");

    /**
     * Payload is the elapsed time of one call in nanoseconds.
     */
    public static Event<Long> EXECUTE_SUCCESS = new Event<Long>("EXECUTE_SUCCESS");

    public static Event<Void> EXECUTE_FAILED = new Event<Void>("EXECUTE_FAILED");

    public static Event<Integer> LAUNCHED_ALL_THREAD = new Event<Integer>("LAUNCHED_ALL_THREAD");

    public static Event<String> MESSAGE = new Event<String>("MESSAGE");

    public static Event<Void> BENCHMARK_STOP = new Event<Void>("BENCHMARK_STOP");

    /**
     * 报告一个事件
     * @param event 事件
     * @param t 事件关联的数据
     */
    <T> void report(Event<T> event, T t);

    /**
     * 统计结果
     */
    void statistics();

    /**
     * BenchmarkReporter tells events apart by instance identity; the key is only a label.
     */
    public class Event<T>{
        private final String key;

        public Event(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
