package cn.lanriza.api.net;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.discovery.Discovery;
import cn.lanriza.api.net.picker.Picker;

import java.util.HashSet;
import java.util.Set;

/**
 * A builder for {@link Client}.
 *
 * @see Client#newBuilder()
 */
public final class ClientBuilder {

  private static final Logger log = LoggerFactory.getLogger(ClientBuilder.class);

  /**
   * A set keyed on pool equality, so the same pool given twice is kept once.
   */
  private final Set<ConnectionPool> pools = new HashSet<>();

  private ConnectionProperties properties = new ConnectionProperties();
  private Discovery discovery;
  private Picker picker = Picker.LEAST_ACTIVE;
  /**
   * 0 tells Client to make one attempt per candidate pool instead of a fixed count.
   */
  private int retryTimes = 0;

  /**
   * Sets retry times, 0 is default.
   *
   * @param retryTimes retry times.
   * @return {@link ClientBuilder}
   */
  public ClientBuilder retryTimes(int retryTimes) {
    // Negative counts are rejected here; Client gives no meaning to them.
    Args.notNegative(retryTimes, "retryTimes");
    log.info("Set retry times from [{}] to [{}]", this.retryTimes, retryTimes);
    this.retryTimes = retryTimes;
    return this;
  }

  /**
   * Sets discovery for client.
   *
   * @param discovery {@link Discovery}
   * @return {@link ClientBuilder}
   */
  public ClientBuilder discovery(Discovery discovery) {
    this.discovery = Args.notNull(discovery, "Discovery");
    return this;
  }

  /**
   * Sets the list of server connection.
   *
   * @param clients list of server connection
   * @return {@link ClientBuilder}
   */
  public ClientBuilder clients(ConnectionPool... clients) {
    Args.notNull(clients, "clients");
    for (ConnectionPool client : clients) {
      client(client);
    }
    return this;
  }

  /**
   * Adds a server connection to this.
   *
   * @param client server connection
   * @return {@link ClientBuilder}
   */
  public ClientBuilder client(ConnectionPool client) {
    Args.notNull(client, "client");
    // Removing first replaces an equal pool already held with the new instance, where add alone
    // would keep the old one.
    pools.remove(client);
    pools.add(client);
    return this;
  }


  /**
   * Sets {@link Picker}
   *
   * @param picker {@link Picker}
   * @return {@link ClientBuilder}
   */
  public ClientBuilder picker(Picker picker) {
    this.picker = Args.notNull(picker, "picker");
    return this;
  }

  /**
   * Sets the {@link ConnectionProperties}.
   *
   * @param properties {@link ConnectionProperties}
   * @return {@link ClientBuilder}
   */
  public ClientBuilder properties(ConnectionProperties properties) {
    // The properties are stored as given; Client clones them when it is constructed.
    this.properties = Args.notNull(properties, "ConnectionProperties");
    return this;
  }

  /**
   * Creates {@link Client} instance with the list of configured {@link ConnectionPool} objects.
   */
  public Client build() {
    // The picker decides which Client subclass is built, and so which pick rule it uses.
    return picker.create(this);
  }

  /**
   * @return {@link ConnectionPool} with this builder
   */
  public Set<ConnectionPool> clients() {
    // This returns the live set, not a copy, and Client copies its contents into its own list.
    return pools;
  }

  /**
   * @return {@link ConnectionProperties} with this builder
   */
  public ConnectionProperties properties() {
    return properties;
  }

  /**
   * @return {@link Discovery} with this builder
   */
  public Discovery discovery() {
    return discovery;
  }

  /**
   * @return {@link Picker} with this builder
   */
  public Picker picker() {
    return picker;
  }

  /**
   * @return retry times with this builder
   */
  public int retryTimes() {
    return retryTimes;
  }
}
