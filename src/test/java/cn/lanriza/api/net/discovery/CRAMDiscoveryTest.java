/*
 * Checks that CRAMDiscovery keeps only the addresses from its latest reply: two replies naming
 * different ports for service code E150 are applied in turn, and only the second address survives.
 */
package cn.lanriza.api.net.discovery;

import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class CRAMDiscoveryTest {

    private static String reply(String address) {
        return "{\"Authonzations\":[{\"ServiceURL\":\"tcp://" + address + "\",\"DataCenterID\":\"dc1\",\"Priority\":0,"
                + "\"ServiceCodes\":[\"E150\"]}]}";
    }

    @Test
    void aLaterReplyReplacesTheServiceAddresses() {
        CRAMDiscovery discovery = CRAMDiscovery.of();
        discovery.update(reply("127.0.0.1:1001"));
        discovery.update(reply("127.0.0.1:1002"));
        assertEquals(Collections.singleton("127.0.0.1:1002"), discovery.enabledAddresses("E150").get());
    }
}
