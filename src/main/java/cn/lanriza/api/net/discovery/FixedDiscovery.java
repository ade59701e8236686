/*
 * Holds a fixed set of host:port strings and, on each `discovery` call, adds one pool per address
 * to the client using the given properties. `CRAMDiscovery` uses it to reach its registry.
 */
package cn.lanriza.api.net.discovery;

import cn.lanriza.api.Args;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ConnectionPool;
import cn.lanriza.api.net.ConnectionProperties;

import java.util.HashSet;
import java.util.Set;

public class FixedDiscovery implements Discovery {

    private static final Logger log = LoggerFactory.getLogger(FixedDiscovery.class);

    private final Set<String> addresses = new HashSet<>();

    public static FixedDiscovery of() {
        return new FixedDiscovery();
    }

    public FixedDiscovery addresses(String... addresses) {
        Args.notNull(addresses, "addresses");
        for (String address : addresses) {
            address(address);
        }
        return this;
    }

    /**
     * Adds the whole set in one step and logs it once. Unlike `address`, this form does no
     * per-element blank check.
     */
    public FixedDiscovery addresses(Set<String> addresses) {
        Args.notNull(addresses, "addresses");
        log.info("Set fixed addresses {}", addresses);
        this.addresses.addAll(addresses);
        return this;
    }

    public FixedDiscovery address(String address) {
        Args.notBlank(address, "address");
        log.info("Set fixed address {}", address);
        addresses.add(address);
        return this;
    }

    /**
     * Joins host and port with a colon, so ("host", 9000) becomes "host:9000".
     */
    public FixedDiscovery address(String host, int port) {
        Args.notBlank(host, "host");
        Args.positive(port, "port");
        return address(host + ":" + port);
    }

    @Override
    public void discovery(Client client, ConnectionProperties properties) {
        // Throws when no address has been configured, so a discovery that would add no pool fails.
        Args.notEmpty(addresses, "addresses");
        for (String address : addresses) {
            client.pools().add(ConnectionPool.of(address, properties));
        }
    }

    public boolean isEmpty() {
        return addresses.isEmpty();
    }

    /**
     * Returns the live internal set, so changes made through it change what `discovery` adds.
     */
    public Set<String> addresses() {
        return addresses;
    }

}
