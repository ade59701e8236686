/*
 * Manages keys held by a remote key service, reached through a service client that authenticates
 * with the given akid and sk. Each create call posts JSON to "/E11F" and returns the keyName the
 * service assigns. For asymmetric pairs, that one name serves as both the public and the private
 * id. Every lookup checks KeyCache first, but only symmetric keys are fetched from the service on
 * a miss. They come back in plain hex when the address is https, or otherwise wrapped under a
 * throwaway SM2 or RSA public key, then checked and cached. Destroy calls evict the cache before
 * asking the service to delete the key.
 */
package io.soft.algorithm.api;

import cn.lanriza.api.Args;
import com.google.gson.JsonObject;
import cn.lanriza.api.v4.ServiceClient;

import io.soft.algorithm.exception.AlgorithmCallingException;
import io.soft.algorithm.util.Checker;
import io.soft.algorithm.util.KeyCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.bouncycastle.util.encoders.Hex;

public final class CSSPKeyManager extends KeyManager {

    private final ServiceClient client;
    /**
     * Kept because getSymmetricKey chooses its export path from the scheme prefix of this address.
     */
    private final String address;

    /**
     * Builds the client from the address and the akid/sk pair; Args rejects blank arguments before
     * any client is built.
     */
    public CSSPKeyManager(String address, String akid, String sk) {
        Args.notBlank(address, "address");
        Args.notBlank(akid, "accessKey");
        Args.notBlank(sk, "secretKey");

        client = ServiceClient.create()
                .authWithAKSK(akid, sk)
                .serviceAddresses(address)
                .build();
        this.address = address;
    }


    /**
     * Same as the three-argument constructor, but also hands the SSLContext to the client for TLS;
     * a null context is rejected.
     */
    public CSSPKeyManager(String address, String akid, String sk, SSLContext context) {
        Args.notBlank(address, "address");
        Args.notBlank(akid, "accessKey");
        Args.notBlank(sk, "secretKey");
        Args.notNull(context, "context");

        client = ServiceClient.create()
                .serviceAddresses(address)
                .authWithAKSK(akid, sk)
                .tlsContext(context)
                .build();
        this.address = address;
    }

    @Override
    public Map<FieldName, String> createRSAKeyPair(int keySize, int publicExponent) {
        // Sizes are sent as JSON strings, so keySize 2048 with exponent 65537 gives
        // {"algorithmID": "RSA", "keyLen": "2048", "pkExponent": "65537"}; Args.positive rejects
        // non-positive values before any request.
        final JsonObject response = client.newCall().post("/E11F")
                .setContent("{\"algorithmID\": \"RSA\", \"keyLen\": \""
                        + Args.positive(keySize, "bits")
                        + "\", \"pkExponent\": \""
                        + Args.positive(publicExponent, "publicExponent")
                        + "\"}")
                .response(JsonObject.class);
        // The service names the pair once, so both map entries hold the same id.
        final String key = response.get("keyName").getAsString();
        Map<FieldName, String> ret = new HashMap<>();
        ret.put(PUBLIC_KEY_ID, key);
        ret.put(PRIVATE_KEY_ID, key);
        return ret;
    }

    @Override
    public Map<FieldName, String> createSM2KeyPair() {
        final JsonObject response = client.newCall().post("/E11F")
                .setContent("{\"algorithmID\": \"SM2\"}")
                .response(JsonObject.class);
        final String key = response.get("keyName").getAsString();
        Map<FieldName, String> ret = new HashMap<>();
        ret.put(PUBLIC_KEY_ID, key);
        ret.put(PRIVATE_KEY_ID, key);
        return ret;
    }

    @Override
    public String createSymmetricKey(SymmetricAlg algorithm, int keySize) {
        Args.notNull(algorithm, "algorithm");
        // The enum constant's name is sent verbatim as algorithmID, with the key size as a string.
        final JsonObject response = client.newCall().post("/E11F")
                .setContent("{\"algorithmID\": \""
                        + algorithm.name()
                        + "\", \"keyLen\": \""
                        + Args.positive(keySize, "key size")
                        + "\"}")
                .response(JsonObject.class);
        return response.get("keyName").getAsString();
    }

    @Override
    public byte[] getPublicKey(String keyId) {
        Args.notBlank(keyId, "key id");
        // Only the cache is consulted: an id not yet cached yields an empty array rather than null
        // or a service call.
        byte[] cache = KeyCache.loadPublicKey(keyId);
        if (cache != null) {
            return cache;
        }
        return new byte[0];
    }

    @Override
    protected byte[] getPrivateKey(String keyId) {
        Args.notBlank(keyId, "key id");
        byte[] cache = KeyCache.loadPrivateKey(keyId);
        if (cache != null) {
            return cache;
        }
        return new byte[0];
    }

    @Override
    protected byte[] getSymmetricKey(String keyId) {
        Args.notBlank(keyId, "key id");
        byte[] cache = KeyCache.loadSymmetricKey(keyId);
        if (cache != null) {
            return cache;
        }
        // The scheme test is a case-sensitive prefix match on the configured address.
        if (address.startsWith("https")) {
            // Over TLS the key value is returned without wrapping
            final JsonObject exported = client.newCall().post("/E11E")
                    .setContent("{\"keyName\": \"" + escape(keyId) + "\"}")
                    .response(JsonObject.class);
            // keyValue arrives as hex; caching the decoded bytes lets later calls skip the
            // service.
            byte[] key = Hex.decode(exported.get("keyValue").getAsString());
            KeyCache.storeSymmetricKey(keyId, key);
            return key;
        } else {
            // Otherwise the key is exported wrapped under a temporary public key,
            // then verified against the check value (encryption of a zero block)
            try {
                // The algorithmID returned by serviceE117 decides the unwrapping: RSA with PKCS#1
                // padding for DES and AES, SM2 in C1C2C3 order for SM4.
                final JsonObject response = serviceE117(keyId);
                String algorithmId = response.get("algorithmID").getAsString();
                if ("DES".equals(algorithmId)) {
                    // A fresh RSA pair per call; its public key goes to the service and its
                    // private key unwraps keyValue.
                    RSA rsa = RSA.newInstance(2048, 3);
                    final JsonObject exported = serviceE11E(keyId, rsa.getPublicKey());
                    String keyValue = exported.get("keyValue").getAsString();
                    String checkValue = exported.get("checkValue").getAsString();
                    byte[] key = rsa.decrypt(Hex.decode(keyValue),
                            RSAPadding.PKCS1Padding);
                    // Encrypts a 16-byte zero block in ECB without padding and requires the hex
                    // result to start with checkValue; an 8-character checkValue, for example,
                    // compares only the first 4 cipher bytes.
                    Checker.check(Hex.toHexString(SymmetricKey.newInstance(SymmetricAlg.DES, key)
                            .encryptECB(new byte[16],
                                    Padding.NoPadding)).startsWith(checkValue),
                            "Check key value failed");
                    KeyCache.storeSymmetricKey(keyId, key);
                    return key;
                } else if ("SM4".equals(algorithmId)) {
                    // A fresh SM2 pair per call wraps the SM4 key; decryption expects the
                    // ciphertext in C1C2C3 order.
                    SM2 sm = SM2.newInstance();
                    final JsonObject exported = serviceE11E(keyId, sm.getPublicKey());
                    String keyValue = exported.get("keyValue").getAsString();
                    String checkValue = exported.get("checkValue").getAsString();
                    byte[] key = sm.decryptWithC1C2C3(Hex.decode(keyValue));
                    Checker.check(Hex.toHexString(SymmetricKey.newInstance(SymmetricAlg.SM4, key)
                                    .encryptECB(new byte[16],
                                            Padding.NoPadding)).startsWith(checkValue),
                            "Check key value failed");
                    KeyCache.storeSymmetricKey(keyId, key);
                    return key;
                } else if ("AES".equals(algorithmId)) {
                    RSA rsa = RSA.newInstance(2048, 3);
                    final JsonObject exported = serviceE11E(keyId, rsa.getPublicKey());
                    String keyValue = exported.get("keyValue").getAsString();
                    String checkValue = exported.get("checkValue").getAsString();
                    byte[] key = rsa.decrypt(Hex.decode(keyValue),
                            RSAPadding.PKCS1Padding);
                    Checker.check(Hex.toHexString(SymmetricKey.newInstance(SymmetricAlg.AES, key)
                                    .encryptECB(new byte[16],
                                            Padding.NoPadding)).startsWith(checkValue),
                            "Check key value failed");
                    KeyCache.storeSymmetricKey(keyId, key);
                    return key;
                } else {
                    // An unrecognised algorithm fails here, and nothing is cached for it.
                    throw new AlgorithmCallingException("Can not support algorithm "
                            + algorithmId);
                }
            } catch (IOException e) {
                // IOExceptions from serviceE117 or serviceE11E are rethrown as
                // AlgorithmCallingException with the cause kept.
                throw new AlgorithmCallingException("Get key identify failed.", e);
            }
        }
    }

    @Override
    public void destroySymmetricKey(String keyId) {
        Args.notBlank(keyId, "key id");
        // The cache entry is evicted before the remote delete, so the local bytes are gone even if
        // the request then fails.
        KeyCache.evictSymmetricKey(keyId);
        client.newCall().post("/E116")
                .setContent("{\"keyName\": \"" + escape(keyId) + "\"}")
                .response();
    }

    @Override
    public void destroyAsymmetricKey(String keyId) {
        Args.notBlank(keyId, "key id");
        // Both halves of a pair share one id, so both caches are evicted and a single request to
        // "/E126" removes the pair.
        KeyCache.evictPrivateKey(keyId);
        KeyCache.evictPublicKey(keyId);
        client.newCall().post("/E126")
                .setContent("{\"keyName\": \"" + escape(keyId) + "\"}")
                .response();
    }

    /**
     * Package-private helper whose response is read here only for algorithmID.
     */
    JsonObject serviceE117(String keyId) throws IOException {
        return client.newCall().post("/E117")
                .setContent("{\"keyName\": \"" + escape(keyId) + "\"}")
                .response(JsonObject.class);
    }

    /**
     * Sends the temporary public key as hex in pkValue; the response must carry keyValue and
     * checkValue.
     */
    JsonObject serviceE11E(String keyId, byte[] publicKey) throws IOException {
        return client.newCall().post("/E11E")
                .setContent("{\"keyName\": \"" + escape(keyId) + "\", \"pkValue\": \"" + Hex.toHexString(publicKey) + "\"}")
                .response(JsonObject.class);
    }

    // Escapes a value for use inside a JSON string literal
    private static String escape(String value) {
        // Backslashes are escaped first so that the backslashes added before quotes are not
        // doubled again; a"b\ becomes a\"b\\. Other characters pass through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
