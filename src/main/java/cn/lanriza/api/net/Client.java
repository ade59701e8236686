package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.discovery.Discovery;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client to use {@link ConnectionProperties} and its connection pools to send messages to the
 * server.
 */
public abstract class Client implements IClient {

  private static final Logger log = LoggerFactory.getLogger(Client.class);
  private static final AtomicInteger count = new AtomicInteger(0);

  protected final CopyOnWriteArrayList<ConnectionPool> pools = new CopyOnWriteArrayList<>();
  protected final ConnectionProperties properties;
  protected volatile ScheduledFuture<?> poolValidationSchedule;
  private ScheduledThreadPoolExecutor poolValidationTimer;

  private final byte[] lock = new byte[0];
  private final Discovery discovery;
  private final int retryTimes;

  protected Client(ClientBuilder builder) {
    this.pools.addAll(builder.clients());
    this.properties = builder.properties().clone();
    this.discovery = builder.discovery();
    this.retryTimes = builder.retryTimes();
  }

  /**
   * Create a client builder.
   *
   * @return {@link ClientBuilder}
   */
  public static ClientBuilder newBuilder() {
    return new ClientBuilder();
  }

  /**
   * Send message to server.
   */
  public <Request extends Message<?, ?>, Response extends Message<?, ?>>
      Response send(Request message) throws IOException {
    createPoolValidationSchedule();
    // A null or empty set of enabled pools means every pool is a candidate, both for logging and
    // for the default retry count.
    Set<String> enabledPools = message.enabledPools.get();
    log.trace("Send message with enabled pools {}",
        (enabledPools == null || enabledPools.isEmpty()) ? pools : enabledPools);
    // A retry count of 0 means one attempt per candidate pool, e.g. three pools and no enabled set
    // give three attempts.
    int retryTimes = this.retryTimes != 0 ? this.retryTimes :
        (enabledPools == null || enabledPools.isEmpty()) ? pools.size() : enabledPools.size();
    IOException exception = null;
    ConnectionPool pool = null;
    for (int i = 0; i < retryTimes; i++) {
      try {
        // Each attempt asks pick again, so a retry can land on a different pool than the one that
        // just failed.
        pool = pick(enabledPools);
        return pool.send(message);
      } catch (IOException ex) {
        String error = "Failed to send request use pool " + pool.address() + " in " + (i + 1)
            + " retries.";
        log.warn(error + ": " + ex.getMessage());
        // The first failure becomes the root exception; later failures are attached to it through
        // ExceptionHelper.create.
        if (exception == null) {
          exception = ExceptionHelper.append(ex, error);
        } else {
          ExceptionHelper.create(exception, ExceptionHelper.append(ex, error));
        }
      }
    }
    // Reached only when every attempt threw; the earlier failures are attached as the cause.
    throw ExceptionHelper.create(new IOException("Failed to send request in " + retryTimes + " pool retries."), exception);
  }

  /**
   * Choose one pool to send message.
   *
   * @param enabledPools properties to enable which types of pools.
   * @return The next pool according to the rule.
   */
  public abstract ConnectionPool pick(Set<String> enabledPools);

  /**
   * Returns a {@link CopyOnWriteArrayList} of {@link ConnectionPool} instances for this client.
   *
   * @return a {@link CopyOnWriteArrayList} of {@link ConnectionPool} instances for this client.
   */
  public CopyOnWriteArrayList<ConnectionPool> pools() {
    return pools;
  }

  /**
   * Close client, let all pool close.
   */
  public void close() {
    // The schedule is null if send was never called, since it is created lazily on the first send.
    if (poolValidationSchedule != null) {
      poolValidationSchedule.cancel(false);
      poolValidationTimer.shutdown();
    }
    for (final ConnectionPool client : pools) {
      client.close();
    }
  }

  /**
   * Creates and schedules the pool validation timer if non-existent.
   */
  public synchronized void createPoolValidationSchedule() {
    // The outer check skips the lock once the schedule exists, and the inner check stops a second
    // timer being created by a racing caller.
    if (poolValidationSchedule == null) {
      synchronized (lock) {
        if (poolValidationSchedule == null) {
          // The frequency is read before discovery runs, so it comes only from the pools present
          // at that moment.
          final long frequency = getValidationFrequency();
          // Discovery may add pools, and the notEmpty check after it fails the first send when
          // there are still none.
          if (discovery != null) {
            discovery.discovery(this, properties);
          }
          Args.notEmpty(pools, "clients");
          poolValidationTimer = new ScheduledThreadPoolExecutor(1,
              new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                  log.info("Start pool validation daemon thread with frequency {}s", frequency);
                  final Thread thread = new Thread(r, "pool-validation-thread-" + count.incrementAndGet());
                  // The daemon thread does not keep the JVM alive if close is never called.
                  thread.setDaemon(true);
                  return thread;
                }
              });
          // A fixed delay means a slow validate pass pushes the next pass back instead of
          // overlapping with it.
          poolValidationSchedule = poolValidationTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
              for (ConnectionPool client : pools) {
                client.validate();
              }
            }
          }, frequency, frequency, TimeUnit.SECONDS);
        }
      }
    }
  }

  /**
   * Returns the scheduled frequency in seconds for pool validation. It is 60 by default and is
   * lowered to the min idle timeout of any {@link ConnectionPool} or {@link ConnectionProperties}
   * whose separate timeout is below the current value.
   *
   * @return the scheduled frequency for pool validation.
   */
  long getValidationFrequency() {
    // The check compares separateTimeout but assigns minIdleTimeout, so the result is whatever
    // that pool reports, not a minimum of the compared values.
    long validationFrequency = 60;
    for (final ConnectionPool client : pools) {
      if (client.separateTimeout() < validationFrequency) {
        validationFrequency = client.minIdleTimeout();
      }
    }
    if (properties.separateTimeout() < validationFrequency) {
      validationFrequency = properties.minIdleTimeout();
    }
    return validationFrequency;
  }

}
