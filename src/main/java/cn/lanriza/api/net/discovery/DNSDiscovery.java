/*
 * Resolves a domain name to all of its addresses and adds one connection pool per host:port to the
 * client. IPv6 literals are bracketed.
 */
package cn.lanriza.api.net.discovery;

import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ConnectionPool;
import cn.lanriza.api.net.ConnectionProperties;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

public class DNSDiscovery implements Discovery {

    private static final Logger log = LoggerFactory.getLogger(DNSDiscovery.class);

    private final String domainName;
    private final int port;

    /**
     * Neither argument is checked here.
     */
    public DNSDiscovery(String domainName, int port) {
        this.domainName = domainName;
        this.port = port;
    }

    @Override
    public void discovery(Client client, ConnectionProperties properties) {
        // A set, so duplicate resolved addresses produce one pool each.
        Set<String> addresses = new HashSet<>();
        try {
            for (InetAddress inetAddress : InetAddress.getAllByName(this.domainName)) {
                String host = inetAddress.getHostAddress();
                // IPv6 hosts are wrapped in brackets before the port is appended, so `::1` with
                // port 80 gives "[::1]:80". An IPv4 host is used as is.
                addresses.add((inetAddress instanceof Inet6Address ? "[" + host + "]" : host) + ":" + port);
            }
        } catch (UnknownHostException e) {
            // 未发现地址的连接池，使用域名
            log.warn("Discovery address from {} failed: {}", domainName, e.getMessage());
            // On resolution failure the domain name is used with the port, so the pool can still
            // try it later.
            addresses.add(domainName + ":" + port);
        }
        for (String address : addresses) {
            client.pools().add(ConnectionPool.of(address, properties));
        }
    }
}
