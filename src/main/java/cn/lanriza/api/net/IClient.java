/*
 * Declares a common contract for anything that sends a Message and returns the reply. Only send
 * and close are abstract. Every other member is a default that throws
 * UnsupportedOperationException, so each implementation overrides just the properties it has, and
 * callers may ask only for those.
 */
package cn.lanriza.api.net;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Something that sends a message and gets the response: a connection, a pool or a client. The
 * pool's properties are defaults here, since a single connection has none of them.
 */
public interface IClient {

    <Request extends Message<?, ?>, Response extends Message<?, ?>> Response send(Request message) throws IOException;

    /**
     * Declared without a checked exception, so implementations must handle or wrap their own close
     * failures.
     */
    void close();

    /**
     * Each default throws with the property's name as its message, which shows which property an
     * implementation did not provide.
     */
    default String address() {
        throw new UnsupportedOperationException("address");
    }

    default boolean canUse() {
        throw new UnsupportedOperationException("canUse");
    }

    default boolean keepAlive() {
        throw new UnsupportedOperationException("keepAlive");
    }

    default long minIdleTimeout() {
        throw new UnsupportedOperationException("minIdleTimeout");
    }

    default long maxLifetime() {
        throw new UnsupportedOperationException("maxLifetime");
    }

    default int maxPoolSize() {
        throw new UnsupportedOperationException("maxPoolSize");
    }

    default int retryTimes() {
        throw new UnsupportedOperationException("retryTimes");
    }

    default long separateTimeout() {
        throw new UnsupportedOperationException("separateTimeout");
    }

    default int priority() {
        throw new UnsupportedOperationException("priority");
    }

    default String dataCenter() {
        throw new UnsupportedOperationException("dataCenter");
    }

    /**
     * Returned as an AtomicInteger so callers can update the counter in place and share it between
     * threads.
     */
    default AtomicInteger count() {
        throw new UnsupportedOperationException("count");
    }

    default AtomicLong requests() {
        throw new UnsupportedOperationException("requests");
    }
}
