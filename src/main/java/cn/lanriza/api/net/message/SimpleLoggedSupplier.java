/*
 * Exposes a byte array to logging: its length, the stored array itself rather than a copy, a UTF-8
 * decoding for readable output, and a callback that passes this supplier to a consumer.
 */
package cn.lanriza.api.net.message;

import cn.lanriza.api.utils.Consumer;

import java.nio.charset.Charset;

public class SimpleLoggedSupplier implements LoggedSupplier {
    private final byte[] content;

    public SimpleLoggedSupplier(byte[] content) {this.content = content;}

    @Override public int length() {
        return content.length;
    }

    @Override public byte[] originalMessage() {
        return content;
    }

    @Override public String humanFriendlyMessage() {
        return new String(content, Charset.forName("UTF-8"));
    }

    @Override public void callback(Consumer<LoggedSupplier> consumer) {
        consumer.apply(this);
    }
}
