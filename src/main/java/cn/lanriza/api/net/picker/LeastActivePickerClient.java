/*
 * Picks a connection pool by sorting all pools in their natural order and returning the first
 * usable one whose address passes the enabledPools filter, where a null or empty set passes all.
 */
package cn.lanriza.api.net.picker;

import cn.lanriza.api.Args;
import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ClientBuilder;
import cn.lanriza.api.net.ConnectionPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LeastActivePickerClient extends Client {

    public LeastActivePickerClient(ClientBuilder builder) {
        super(builder);
    }

    @Override
    public ConnectionPool pick(Set<String> enabledPools) {
        // Sorting a copy leaves the shared pools list in its own order.
        final LinkedList<ConnectionPool> pools = new LinkedList<>(this.pools);
        Collections.sort(pools);
        List<ConnectionPool> allClients = new ArrayList<>();
        for (ConnectionPool client : pools) {
            if (enabledPools != null && !enabledPools.isEmpty() && !enabledPools.contains(client.address())) {
                continue;
            }
            allClients.add(client);
            if (client.canUse()) {
                return client;
            }
        }
        // With no usable pool the lowest-sorted filtered pool is returned; if the filter matched
        // none, this check fails.
        Args.check(!allClients.isEmpty(), "In Pools {} have not enabled pools {}", pools, enabledPools);
        return allClients.get(0);
    }
}
