/*
 * Picks a connection pool, keeping only pools whose address is in enabledPools when that set is
 * non-empty, and returns the first usable one in pools order. If none is usable, the kept pools
 * are sorted by their natural order and the lowest is returned; if none pass the filter, get(0)
 * throws IndexOutOfBoundsException.
 */
package cn.lanriza.api.net.picker;

import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ClientBuilder;
import cn.lanriza.api.net.ConnectionPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FirstPickerClient extends Client {

    public FirstPickerClient(ClientBuilder builder) {
        super(builder);
    }

    @Override
    public ConnectionPool pick(Set<String> enabledPools) {
        List<ConnectionPool> allClients = new ArrayList<>();
        List<ConnectionPool> normalClients = new ArrayList<>();
        for (ConnectionPool client : pools) {
            if (enabledPools != null && !enabledPools.isEmpty() && !enabledPools.contains(client.address())) {
                continue;
            }
            allClients.add(client);
            if (client.canUse()) {
                normalClients.add(client);
            }
        }
        int size = normalClients.size();
        if (size == 0) {
            Collections.sort(allClients);
            return allClients.get(0);
        }
        return normalClients.get(0);
    }
}
