/*
 * Defines a request or response sent over a connection. Subclasses supply `write`, `read` and
 * `loggedSupplier`, while this class holds per-message settings and the pool and connection the
 * message went through. The setters return `this` cast to `Request`, so calls chain on the
 * subclass type. `logWrite` and `logRead` format the same logged data around whatever connection
 * was last given to `sendingSocket`.
 */
package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.net.message.LoggedSupplier;
import cn.lanriza.api.utils.Hex;
import java.util.function.Supplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class Message<Request extends Message<?, ?>, Response extends Message<?, ?>> {

    /**
     * Byte-length limit for logging the body: a message whose length is 16384 or more gets only
     * its size logged, never its readable or hex form, since the checks below use a strict
     * less-than.
     */
    private int loggerMaxSize = 16384;

    protected boolean closeConnect = false;

    /**
     * The default supplier answers null, meaning no set of pool names has been configured. Either
     * `enabledPools` setter replaces it.
     */
    protected Supplier<Set<String>> enabledPools = new Supplier<Set<String>>() {
        @Override
        public Set<String> get() {
            return null;
        }
    };

    protected ConnectionPool sendingPool;

    protected Connection sendingSocket;

    protected long timeConsuming;

    public ConnectionPool sendingPool() {
        return sendingPool;
    }

    public Connection sendingSocket() {
        return sendingSocket;
    }

    /**
     * Stores the duration in milliseconds, so (2, SECONDS) stores 2000. Zero is accepted, but a
     * negative time or a null unit is rejected.
     */
    @SuppressWarnings("unchecked")
    public Request timeConsuming(long time, TimeUnit unit) {
        Args.notNegative(time, "time");
        Args.notNull(unit, "time-unit");
        this.timeConsuming = unit.toMillis(time);
        return (Request) this;
    }

    public long timeConsuming() {
        return this.timeConsuming;
    }

    @SuppressWarnings("unchecked")
    public Request loggerMaxSize(int loggerMaxSize) {
        // The value returned by `Args.positive` is what gets stored, so the field only changes
        // once the check has passed.
        this.loggerMaxSize = Args.positive(loggerMaxSize, "loggerMaxSize");
        return (Request) this;
    }

    @SuppressWarnings("unchecked")
    public Request closeConnect(boolean closeConnect) {
        this.closeConnect = closeConnect;
        return (Request) this;
    }

    /**
     * Protected, so only the sending side records which pool and connection carried this message.
     */
    protected void sendingPool(ConnectionPool sendingPool) {
        this.sendingPool = Args.notNull(sendingPool, "sendingPool");
    }

    protected void sendingSocket(Connection sendingSocket) throws SocketException {
        this.sendingSocket = Args.notNull(sendingSocket, "sendingSocket");
    }

    @SuppressWarnings("unchecked")
    public Request enabledPools(Set<String> enabledPools) {
        Args.notNull(enabledPools, "enabledPools");
        // Wraps the set in an unmodifiable view. Later changes to the caller's set still show
        // through `get()`, but callers of `get()` cannot modify it.
        final Set<String> set = Collections.unmodifiableSet(enabledPools);
        this.enabledPools = new Supplier<Set<String>>() {
            @Override
            public Set<String> get() {
                return set;
            }
        };
        return (Request) this;
    }

    @SuppressWarnings("unchecked")
    public Request enabledPools(Supplier<Set<String>> enabledPools) {
        this.enabledPools = Args.notNull(enabledPools, "enabledPools");
        return (Request) this;
    }

    protected abstract Response read(InputStream in) throws IOException;

    public abstract LoggedSupplier loggedSupplier();

    protected abstract void write(OutputStream out) throws IOException;

    /**
     * The size line is always passed to `debug`. The readable body needs debug enabled and the hex
     * dump needs trace enabled, each only below `loggerMaxSize`. A null `LoggedSupplier` skips all
     * logging.
     */
    protected void logWrite(Logger log) {
        LoggedSupplier ls = this.loggedSupplier();
        if (ls != null) {
            log.debug("{} send {} bytes message", sendingSocket, ls.length());
            if (log.isDebugEnabled() && ls.length() < this.loggerMaxSize) {
                log.debug("{} send message: \n{}", sendingSocket, ls.humanFriendlyMessage());
            }
            if (log.isTraceEnabled() && ls.length() < this.loggerMaxSize) {
                log.trace("{} send message: {}", sendingSocket, Hex.dump(ls.originalMessage()));
            }
        }
    }

    /**
     * Same rules as `logWrite`, with the wording changed to receive.
     */
    protected void logRead(Logger log) {
        LoggedSupplier ls = this.loggedSupplier();
        if (ls != null) {
            log.debug("{} receive {} bytes message", sendingSocket, ls.length());
            if (log.isDebugEnabled() && ls.length() < this.loggerMaxSize) {
                log.debug("{} receive message: \n{}", sendingSocket, ls.humanFriendlyMessage());
            }
            if (log.isTraceEnabled() && ls.length() < this.loggerMaxSize) {
                log.trace("{} receive message: {}", sendingSocket, Hex.dump(ls.originalMessage()));
            }
        }
    }
}
