package cn.lanriza.api.logger;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time and process id written at the start of each internal log line.
 */
final class Util {

    private Util() {
    }

    static String getCurrentTime() {
        // A new SimpleDateFormat is made each call because the class is not thread-safe. The time
        // is in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    static String getProcessId() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        // Takes the text before '@', so "1234@host" gives "1234". Without '@', or with '@' first,
        // the whole name is returned.
        return at > 0 ? name.substring(0, at) : name;
    }
}
