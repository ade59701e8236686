/*
 * Picks a connection pool by stepping round-robin from a position shared by all callers. It
 * returns the first usable pool that passes the enabledPools filter and otherwise falls back to
 * the lowest-sorted filtered pool.
 */
package cn.lanriza.api.net.picker;

import cn.lanriza.api.net.Client;
import cn.lanriza.api.net.ClientBuilder;
import cn.lanriza.api.net.ConnectionPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinPickerClient extends Client {
    /**
     * Holds the index of the last pool stepped to; it starts at 0, so the first call looks at
     * index 1 first.
     */
    private final AtomicInteger count = new AtomicInteger(0);

    public RoundRobinPickerClient(ClientBuilder builder) {
        super(builder);
    }

    @Override
    public ConnectionPool pick(Set<String> enabledPools) {
        // The enabled pools visited are collected for the fallback sort, so it never picks a
        // disabled one.
        List<ConnectionPool> candidates = new ArrayList<>(pools);
        List<ConnectionPool> allClients = new ArrayList<>();
        int size = candidates.size();
        int sum = 0;
        do {
            int current, next;
            current = count.get();
            next = (current + 1) % size;
            // Only a successful compare-and-set counts as a step, so a call takes at most size
            // steps, e.g. indexes 1, 2, 0 for 3 pools; under concurrent calls the steps
            // interleave, so one call may see a pool twice and miss another.
            if (count.compareAndSet(current, next)) {
                ConnectionPool client = candidates.get(next);
                sum++;
                if (enabledPools == null || enabledPools.isEmpty() || enabledPools.contains(client.address())) {
                    allClients.add(client);
                    if (client.canUse()) return client;
                }
            }
        } while (sum < size);
        Collections.sort(allClients);
        return allClients.get(0);
    }
}
