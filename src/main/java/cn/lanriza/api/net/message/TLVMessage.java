/*
 * Holds a message as two string-keyed maps of byte values, head and body, and converts them to and
 * from a body through a Resolver. Setters store strings as default-charset bytes, ints as decimal
 * text and byte arrays as copies; the getters turn values back into ints, strings or bytes.
 * write() first fills missing head fields (transTime, transFlag, userInfo, clientIPAddr) in this
 * message's own head, then has the resolver encode both maps into content before the length prefix
 * is added. internalRead decodes a received body into a new message that keeps this message's
 * resolver and prefix width.
 */
package cn.lanriza.api.net.message;

import cn.lanriza.api.Args;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TLVMessage extends AbstractSizedMessage<TLVMessage, TLVMessage> {

    private final Map<String, byte[]> head;
    private final Map<String, byte[]> body;
    /**
     * Encodes the head and body maps in write(), and its type selects the decoding path in
     * internalRead.
     */
    private Resolver resolver = TLVResolver.TLV001;

    public TLVMessage() {
        this.head = new HashMap<>();
        this.body = new HashMap<>();
    }

    public TLVMessage resolver(Resolver resolver) {
        this.resolver = Args.notNull(resolver, "resolver");
        return this;
    }

    public Resolver resolver() {
        return resolver;
    }

    public TLVMessage serviceCode(String serviceCode) {
        head.put("serviceCode", Args.notBlank(serviceCode, "serviceCode").getBytes());
        return this;
    }

    public TLVMessage appID(String appID) {
        head.put("appID", Args.notBlank(appID, "appID").getBytes());
        return this;
    }

    public TLVMessage sysID(String sysID) {
        head.put("sysID", Args.notBlank(sysID, "sysID").getBytes());
        return this;
    }

    /**
     * Stored under the key clientIPAddr, which write() otherwise fills from the connection's local
     * address.
     */
    public TLVMessage localhost(String localhost) {
        head.put("clientIPAddr", Args.notBlank(localhost, "localhost").getBytes());
        return this;
    }

    /**
     * When this is unset, write() stores a random UUID here instead.
     */
    public TLVMessage userInfo(String userInfo) {
        head.put("userInfo", Args.notBlank(userInfo, "userInfo").getBytes());
        return this;
    }

    public TLVMessage head(String key, String value) {
        head.put(Args.notBlank(key, "key"), Args.notNull(value, "value").getBytes());
        return this;
    }

    /**
     * The array is cloned, so later changes made by the caller do not alter the message.
     */
    public TLVMessage head(String key, byte[] value) {
        head.put(Args.notBlank(key, "key"), Args.notNull(value, "value").clone());
        return this;
    }

    /**
     * Kept as decimal text: 42 is stored as the bytes of "42" and read back by getHeadAsInt.
     */
    public TLVMessage head(String key, int value) {
        head.put(Args.notBlank(key, "key"), String.valueOf(value).getBytes());
        return this;
    }

    public TLVMessage body(String key, String value) {
        body.put(Args.notBlank(key, "key"), Args.notNull(value, "value").getBytes());
        return this;
    }

    public TLVMessage body(String key, byte[] value) {
        body.put(Args.notBlank(key, "key"), Args.notNull(value, "value").clone());
        return this;
    }

    public TLVMessage body(String key, int value) {
        body.put(Args.notBlank(key, "key"), String.valueOf(value).getBytes());
        return this;
    }

    /**
     * Read-only views of the live maps; the byte arrays inside are the stored ones, not copies.
     */
    public Map<String, byte[]> head() {
        return Collections.unmodifiableMap(head);
    }

    public Map<String, byte[]> body() {
        return Collections.unmodifiableMap(body);
    }

    /**
     * Requires a present, non-empty value; text that is not a decimal int throws
     * NumberFormatException.
     */
    public int getHeadAsInt(String name) {
        byte[] bytes = head.get(Args.notBlank(name, "name"));
        Args.check(bytes != null && bytes.length > 0, "The value of name [%s] was null or empty", name);
        return Integer.parseInt(new String(bytes));
    }

    public String getHeadAsString(String name) {
        byte[] bytes = head.get(Args.notBlank(name, "name"));
        Args.check(bytes != null, "The value of name [%s] was null", name);
        return new String(bytes);
    }

    public byte[] getHeadAsBytes(String name) {
        byte[] bytes = head.get(Args.notBlank(name, "name"));
        Args.check(bytes != null, "The value of name [%s] was null", name);
        return bytes.clone();
    }

    /**
     * In the head getters that take a default, an empty value counts as missing and yields the
     * default.
     */
    public int getHeadAsInt(String name, int defaultValue) {
        byte[] bytes = head.get(Args.notBlank(name, "name"));
        return bytes != null && bytes.length > 0 ? Integer.parseInt(new String(bytes)) : defaultValue;
    }

    public String getHeadAsString(String name, String defaultValue) {
        byte[] bytes = head.get(Args.notBlank(name, "name"));
        return bytes != null && bytes.length > 0 ? new String(bytes) : defaultValue;
    }

    /**
     * Unlike getHeadAsBytes(name), this returns the stored array itself rather than a clone.
     */
    public byte[] getHeadAsBytes(String name, byte[] defaultValue) {
        byte[] bytes = head.get(Args.notBlank(name, "name"));
        return bytes != null && bytes.length > 0 ? bytes : defaultValue;
    }

    /**
     * The body getters mirror the head ones, except that the default variants below treat only an
     * absent key as missing.
     */
    public int getBodyAsInt(String name) {
        byte[] bytes = body.get(Args.notBlank(name, "name"));
        Args.check(bytes != null && bytes.length > 0, "The value of name [%s] was null or empty", name);
        return Integer.parseInt(new String(bytes));
    }

    public String getBodyAsString(String name) {
        byte[] bytes = body.get(Args.notBlank(name, "name"));
        Args.notNull(bytes, name);
        return new String(bytes);
    }

    public byte[] getBodyAsBytes(String name) {
        byte[] bytes = body.get(Args.notBlank(name, "name"));
        Args.notNull(bytes, name);
        return bytes.clone();
    }

    /**
     * An empty stored value is not replaced by the default, and parseInt("") throws
     * NumberFormatException.
     */
    public int getBodyAsInt(String name, int defaultValue) {
        byte[] bytes = body.get(Args.notBlank(name, "name"));
        return bytes != null ? Integer.parseInt(new String(bytes)) : defaultValue;
    }

    public String getBodyAsString(String name, String defaultValue) {
        byte[] bytes = body.get(Args.notBlank(name, "name"));
        return bytes != null ? new String(bytes) : defaultValue;
    }

    public byte[] getBodyAsBytes(String name, byte[] defaultValue) {
        byte[] bytes = body.get(Args.notBlank(name, "name"));
        return bytes != null ? bytes.clone() : defaultValue;
    }

    /**
     * A TLVResolver is decoded through the static TLVResolver.resolver method rather than its
     * decode method; any other Resolver uses decode.
     */
    @Override protected TLVMessage internalRead(byte[] content) {
        Map<String, Map<String, byte[]>> response;
        if (resolver instanceof TLVResolver) {
            response = TLVResolver.resolver(content);
        } else {
            response = resolver.decode(content);
        }
        TLVMessage message = new TLVMessage().resolver(resolver).sized(sized);
        // A missing head or body section becomes an empty map, so the reply's getters report
        // absent keys instead of failing here.
        message.head.putAll(response.get("head") != null ? response.get("head") : new HashMap<String, byte[]>());
        message.body.putAll(response.get("body") != null ? response.get("body") : new HashMap<String, byte[]>());
        return message;
    }

    @Override protected void write(OutputStream stream) throws IOException {
        // The defaults are written into this message's own head, so a second write sends the same
        // transTime and userInfo. transTime is 14 digits, from year to second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        head.put("transTime", head.get("transTime") == null ? sdf.format(new Date()).getBytes() : head.get("transTime"));
        head.put("transFlag", head.get("transFlag") == null ? new byte[]{'1'} : head.get("transFlag"));
        head.put("userInfo", head.get("userInfo") == null ? UUID.randomUUID().toString().getBytes() : head.get("userInfo"));
        // This default reads the local address from sendingSocket.
        head.put("clientIPAddr", head.get("clientIPAddr") == null ? sendingSocket.localAddress().getBytes() : head.get("clientIPAddr"));

        // The maps are passed by reference, so the resolver sees the head including the defaults
        // just added.
        Map<String, Map<String, byte[]>> content = new HashMap<>();
        content.put("head", head);
        content.put("body", body);

        // The encoded bytes replace content, and the parent write() then prefixes their length.
        this.content = resolver.encode(content);
        super.write(stream);
    }

}
