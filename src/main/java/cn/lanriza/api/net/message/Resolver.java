package cn.lanriza.api.net.message;

import java.io.IOException;
import java.util.Map;

/**
 * Turns a message's fields (name to key/value pairs) into bytes and back.
 */
public interface Resolver {
    Map<String, Map<String, byte[]>> decode(byte[] value);

    /**
     * Only encode declares IOException; decode must report failure unchecked.
     */
    byte[] encode(Map<String, Map<String, byte[]>> value) throws IOException;
}
