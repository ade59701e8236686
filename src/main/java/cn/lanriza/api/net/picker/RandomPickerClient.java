/*
 * Picks a connection pool uniformly at random among the usable pools whose address is in
 * enabledPools, or among all usable pools when that set is null or empty.
 */
package cn.lanriza.api.net.picker;

import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ClientBuilder;
import cn.lanriza.api.net.ConnectionPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class RandomPickerClient extends Client {
    final Random random = new Random();

    public RandomPickerClient(ClientBuilder builder) {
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
        // With no usable pool the filtered pools are sorted and the lowest is returned; an empty
        // filtered list makes get(0) throw.
        if (size == 0) {
            Collections.sort(allClients);
            return allClients.get(0);
        }
        // nextInt(size) yields 0 to size-1, so with 3 usable pools each is picked with probability
        // one third.
        int index = random.nextInt(size);
        return normalClients.get(index);
    }
}
