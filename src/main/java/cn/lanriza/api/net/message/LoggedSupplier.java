package cn.lanriza.api.net.message;

import cn.lanriza.api.utils.Consumer;

/**
 * The content of a message as the logs show it.
 */
public interface LoggedSupplier {
    int length();

    byte[] originalMessage();

    String humanFriendlyMessage();

    /**
     * Consumer here is this library's interface, not java.util.function's.
     */
    void callback(Consumer<LoggedSupplier> consumer);
}
