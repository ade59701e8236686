/*
 * Checks CSSPKeyManager against a local CryptoService with AK key-ak and SK key-sk. For SM4 and
 * AES it creates a 128-bit key and loads it through SymmetricKey. It then compares the loaded
 * value with what a plain ServiceClient reads from /E11E and checks that KeyCache holds the same
 * bytes. Finally it destroys the key and expects the cache entry and any later load to be gone.
 */
package io.soft.algorithm.api;

import cn.lanriza.api.v4.ServiceClient;
import com.google.gson.JsonObject;
import io.soft.algorithm.util.KeyCache;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.CryptoService;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class CSSPKeyManagerTest {

    private static CryptoService service;
    private static String address;

    @BeforeAll
    static void start() throws IOException {
        service = CryptoService.start("key-ak", "key-sk");
        address = "http://127.0.0.1:" + service.port(CryptoService.Framing.HTTP);
    }

    @AfterAll
    static void stop() throws IOException {
        service.close();
    }

    @Test
    void symmetricKeysComeWrappedFromTheKeyService() {
        CSSPKeyManager keyManager = new CSSPKeyManager(address, "key-ak", "key-sk");
        ServiceClient plain = ServiceClient.create().serviceAddresses(address).authWithAKSK("key-ak", "key-sk").build();
        for (SymmetricAlg alg : new SymmetricAlg[]{SymmetricAlg.SM4, SymmetricAlg.AES}) {
            String name = keyManager.createSymmetricKey(alg, 128);
            // The raw /E11E call returns keyValue as hex, which is compared with the hex of the
            // value the manager hands back.
            String expected = plain.newCall().post("/E11E").setContent("{\"keyName\": \"" + name + "\"}")
                    .response(JsonObject.class).get("keyValue").getAsString();

            SymmetricKey key = SymmetricKey.newInstance(keyManager, alg, name);
            assertEquals(expected, Hex.toHexString(key.getValue()));
            // After loading, KeyCache holds the same bytes under the key name.
            assertArrayEquals(key.getValue(), KeyCache.loadSymmetricKey(name));

            // After destroy, the cache entry is empty and loading the same name throws a
            // RuntimeException.
            keyManager.destroySymmetricKey(name);
            assertNull(KeyCache.loadSymmetricKey(name));
            assertThrows(RuntimeException.class, () -> SymmetricKey.newInstance(keyManager, alg, name));
        }
    }
}
