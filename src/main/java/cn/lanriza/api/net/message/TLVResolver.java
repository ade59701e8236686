/*
 * Encodes and decodes a versioned TLV message: a map of named fields, each a map from string keys
 * to byte arrays. The two constants differ only in how length prefixes are written, as ASCII
 * decimal digits or as big-endian binary. A message is the four-byte version, one digit giving the
 * field count, one header per field, then each field's entries as length-prefixed key and value,
 * in header order. resolver picks the constant whose version matches the first four bytes and
 * calls its decode. encode and writeField go through the abstract length writers, and decode goes
 * through readBytesByLength.
 */
package cn.lanriza.api.net.message;

import cn.lanriza.api.Args;
import java.util.Arrays;
import cn.lanriza.api.utils.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public enum TLVResolver implements Resolver {
    /**
     * 长度字段为十进制ASCII数字
     */
    TLV001("V001") {
        @Override
        public byte[] readBytesByLength(ByteArrayInputStream stream, int lengthSize) throws IOException {
            // The length is ASCII decimal text, so with lengthSize 4 the bytes "0012" read a
            // 12-byte value; a non-digit length throws NumberFormatException, which decode wraps.
            int size = Integer.parseInt(new String(readBytes(stream, lengthSize)));
            return readBytes(stream, size);
        }

        @Override
        protected void encodeKeyLength(ByteArrayOutputStream stream, byte[] key) {
            Args.notNull(stream, "stream");
            // Key lengths are two ASCII digits, so a 4-byte key such as "head" is prefixed with
            // "04".
            stream.write((byte) (key.length / 10 + '0'));
            stream.write((byte) (key.length % 10 + '0'));
        }

        @Override
        protected void encodeValueLength(ByteArrayOutputStream stream, byte[] value) {
            Args.notNull(stream, "stream");
            // Four decimal digits are written, so a 1234-byte value becomes "1234". Value lengths
            // must stay within 0 to 9999.
            Args.check(value.length <= 9999, "Value length %s does not fit four digits", value.length);
            stream.write(value.length / 1000 + '0');
            stream.write(value.length % 1000 / 100 + '0');
            stream.write(value.length % 100 / 10 + '0');
            stream.write(value.length % 10 + '0');
        }
    },

    /**
     * 长度字段为大端无符号二进制
     */
    TLV002("V002") {
        @Override
        public byte[] readBytesByLength(ByteArrayInputStream stream, int lengthSize) throws IOException {
            // The length bytes are read as an unsigned big-endian number, so 0x01 0x2C gives 300;
            // a 4-byte length of 2^31 or more turns negative in intValue and readBytes rejects it.
            int size = new BigInteger(1, readBytes(stream, lengthSize)).intValue();
            return readBytes(stream, size);
        }

        @Override
        protected void encodeKeyLength(ByteArrayOutputStream stream, byte[] key) {
            Args.notNull(stream, "stream");
            // Key lengths take two bytes, high byte first, so 300 is written as 0x01 0x2C.
            stream.write((byte) (key.length >>> 8 & 0xFF));
            stream.write((byte) (key.length & 0xFF));
        }

        @Override
        protected void encodeValueLength(ByteArrayOutputStream stream, byte[] value) {
            Args.notNull(stream, "stream");
            stream.write((byte) (value.length >>> 24 & 0xFF));
            stream.write((byte) (value.length >>> 16 & 0xFF));
            stream.write((byte) (value.length >>> 8 & 0xFF));
            stream.write((byte) (value.length & 0xFF));
        }
    };

    private static final String HEAD = "head";
    private static final String BODY = "body";
    /**
     * decode parks each field's entry count under this key between its two passes and removes it
     * before returning.
     */
    private static final String SIZE_KEY = "_size_";
    private final String version;

    TLVResolver(String version) {
        this.version = version;
    }

    /**
     * The message must be longer than four bytes, so at least the field-count byte follows the
     * version.
     */
    public static Map<String, Map<String, byte[]>> resolver(byte[] value) {
        Args.check(value != null && value.length > 4, "Too short message.");
        if (TLV001.getVersion().equals(new String(Arrays.copyOf(value, 4)))) {
            return TLV001.decode(value);
        } else if (TLV002.getVersion().equals(new String(Arrays.copyOf(value, 4)))) {
            return TLV002.decode(value);
        } else {
            throw new IllegalStateException("Can not decode message: " + Hex.encode(Arrays.copyOf(value, Math.min(value.length, 8192))));
        }
    }

    @Override
    @SuppressWarnings("all")
    public Map<String, Map<String, byte[]>> decode(byte[] value) {
        Args.check(value != null && value.length > 4, "Too short message.");

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(value.clone());
            byte[] ver = readBytes(stream, 4);
            Args.check(version.equals(new String(ver)), "Message version not matched " + version);
            // The field count is a single ASCII digit, which allows 1 to 9 fields; '0' is rejected
            // by the next check.
            int fields = readBytes(stream, 1)[0] - '0';
            Args.check(fields > 0, "The field of message was illegal.");
            Map<String, Map<String, byte[]>> values = new LinkedHashMap<String, Map<String, byte[]>>(ver[0]);
            // The first pass reads each header as a two-digit entry count, then the field name
            // with a two-wide length prefix; e.g. TLV001 "V0011" + "0104head" + "04name0003abc"
            // decodes to {head={name=abc}}.
            for (int i = 0; i < fields; i++) {
                byte size = Byte.parseByte(new String(readBytes(stream, 2)));
                Map<String, byte[]> field = new HashMap<String, byte[]>();
                String key = new String(readBytesByLength(stream, 2));
                field.put(SIZE_KEY, new byte[]{size});
                values.put(key, field);
            }
            // The second pass reads entries in header order, which the LinkedHashMap keeps; each
            // key has a two-wide length prefix and each value a four-wide one.
            for (Map<String, byte[]> field : values.values()) {
                byte size = field.get(SIZE_KEY)[0];
                for (int i = 0; i < size; ++i) {
                    String key = new String(readBytesByLength(stream, 2));
                    byte[] bytes = readBytesByLength(stream, 4);
                    field.put(key, bytes);
                }
                field.remove(SIZE_KEY);
            }
            return values;
        } catch (Exception e) {
            throw new IllegalStateException("Decode message " + Hex.encode(Arrays.copyOf(value, Math.min(value.length, 8192))) + " failed.", e);
        }
    }

    //先读取lengthSize字节的长度，再按该长度读取数据
    public abstract byte[] readBytesByLength(ByteArrayInputStream stream, int lengthSize) throws IOException;

    protected byte[] readBytes(ByteArrayInputStream stream, int size) throws IOException {
        // A zero length returns an empty array without touching the stream, so empty values
        // decode; any other size must be positive and within what is left.
        if (size == 0) return new byte[0];
        Args.notNull(stream, "stream");
        Args.check(size > 0 && size <= stream.available(), "Read message failed: expected %d, but %d", size, stream.available());
        byte[] buffer = new byte[size];
        int read = stream.read(buffer);
        Args.check(size == read, "Read message failed: expected %d, but %d", size, read);
        return buffer;
    }

    @Override
    @SuppressWarnings("all")
    public byte[] encode(Map<String, Map<String, byte[]>> value) throws IOException {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The output mirrors decode: version, field count, headers for head, body and the
            // rest, then their entries in that same order.
            stream.write(version.getBytes());
            stream.write(String.valueOf(value.size()).getBytes());
            Set<String> keySet = value.keySet();
            Args.check(value.size() >= 1 && value.containsKey(HEAD), "The message must be contain head: %s", value);
            Map<String, byte[]> head = value.get(HEAD);
            Args.notNull(head, "head");
            writeValueSize(stream, HEAD, head.size());
            // keySet is a live view, so this removes head from the caller's map; with the removals
            // below, the caller's map ends up without head and body.
            keySet.remove(HEAD);
            Map<String, byte[]> body = value.get(BODY);
            // A missing body still gets a header, with entry count 0 and no entries.
            if (body == null) body = new HashMap<String, byte[]>();
            writeValueSize(stream, BODY, body.size());
            keySet.remove(BODY);
            // Headers for the other fields follow the map's iteration order, and the data loop
            // below iterates the same map, so headers and data line up.
            for (String key : keySet) {
                writeValueSize(stream, key, value.get(key) == null ? 0 : value.get(key).size());
            }
            writeField(stream, head);
            writeField(stream, body);
            value.remove(HEAD);
            value.remove(BODY);
            for (Map<String, byte[]> field : value.values()) {
                writeField(stream, field);
            }
            return stream.toByteArray();
        } catch (Exception e) {
            // A failure becomes an IOException whose message holds the stack trace text.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write("Encode message failed.\n".getBytes());
            e.printStackTrace(new PrintStream(stream));
            throw new IOException(stream.toString());
        }
    }

    protected void writeField(ByteArrayOutputStream stream, Map<String, byte[]> values) throws IOException {
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            if (entry.getValue() == null) continue;
            String key = entry.getKey();
            encodeKeyLength(stream, key.getBytes());
            stream.write(key.getBytes());
            encodeValueLength(stream, entry.getValue());
            stream.write(entry.getValue());
        }
    }

    protected void writeValueSize(ByteArrayOutputStream stream, final String key, final int size) throws IOException {
        // The entry count is two ASCII digits, so 12 becomes '1' '2', which decode reads back with
        // Byte.parseByte.
        stream.write((byte) (size / 10 + '0'));
        stream.write((byte) (size % 10 + '0'));
        encodeKeyLength(stream, key.getBytes());
        stream.write(key.getBytes());
    }

    protected abstract void encodeKeyLength(ByteArrayOutputStream stream, byte[] key) throws IOException;

    protected abstract void encodeValueLength(ByteArrayOutputStream stream, byte[] value) throws IOException;

    public String getVersion() {
        return version;
    }
}
