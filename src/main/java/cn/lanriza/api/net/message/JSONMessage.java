/*
 * Carries a JSON object with "head" and "body" member objects, filled by typed setters and sent as
 * length-prefixed UTF-8 text. write() serializes the object into content just before framing.
 * internalRead parses a received body into a new JsonObject and keeps the request's prefix width.
 * The setters assume both members exist as objects; the public constructor guarantees this, but a
 * parsed reply has them only if the peer sent them.
 */
package cn.lanriza.api.net.message;

import cn.lanriza.api.Args;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import cn.lanriza.api.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class JSONMessage extends AbstractSizedMessage<JSONMessage, JSONMessage> {

    /**
     * The shared Gson instance from Utils is used here only to parse received bodies; writing uses
     * JsonObject.toString().
     */
    private static final Gson GSON = Utils.gson;

    private final JsonObject object;

    public JSONMessage() {
        object = new JsonObject();
        object.add("head", new JsonObject());
        object.add("body", new JsonObject());
    }

    /**
     * Wraps a parsed object as it is, without adding head or body members.
     */
    JSONMessage(JsonObject object) {
        this.object = object;
    }

    public JsonObject object() {
        return object;
    }

    /**
     * Adding a name that is already present replaces its earlier value, as JsonObject.add does.
     */
    public JSONMessage head(String name, JsonPrimitive primitive) {
        object.getAsJsonObject("head").add(name, Args.notNull(primitive, "primitive"));
        return this;
    }

    public JSONMessage body(String name, JsonPrimitive primitive) {
        object.getAsJsonObject("body").add(name, Args.notNull(primitive, "primitive"));
        return this;
    }

    public JSONMessage head(String name, int primitive) {
        object.getAsJsonObject("head").add(name, new JsonPrimitive(primitive));
        return this;
    }

    public JSONMessage body(String name, int primitive) {
        object.getAsJsonObject("body").add(name, new JsonPrimitive(primitive));
        return this;
    }

    public JSONMessage head(String name, boolean primitive) {
        object.getAsJsonObject("head").add(name, new JsonPrimitive(primitive));
        return this;
    }

    public JSONMessage body(String name, boolean primitive) {
        object.getAsJsonObject("body").add(name, new JsonPrimitive(primitive));
        return this;
    }

    public JSONMessage head(String name, String primitive) {
        object.getAsJsonObject("head").add(name, new JsonPrimitive(primitive));
        return this;
    }

    public JSONMessage body(String name, String primitive) {
        object.getAsJsonObject("body").add(name, new JsonPrimitive(primitive));
        return this;
    }

    /**
     * UTF-8 decoding matches what write() produces. The reply keeps this message's prefix width,
     * but its content field stays at the empty default until the reply is itself written.
     */
    @Override protected JSONMessage internalRead(byte[] content) throws UnsupportedEncodingException {
        JsonObject object = GSON.fromJson(new String(content, "UTF-8"), JsonObject.class);
        return new JSONMessage(object).sized(sized);
    }

    @Override protected void write(OutputStream stream) throws IOException {
        // Content is regenerated from the JSON object on every write, as UTF-8 like read() decodes.
        this.content = object.toString().getBytes("UTF-8");
        super.write(stream);
    }

}
