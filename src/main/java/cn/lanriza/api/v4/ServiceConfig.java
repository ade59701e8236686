/*
 * Reads a YAML configuration and turns it into a ServiceClientBuilder plus logger settings. The
 * constructor parses the YAML into plain Java objects, serializes them with Gson and reads the
 * result back as a JsonObject, so every section is handled as a JSON tree. load then finds the
 * "fcs-api4" root object and hands each known section to a setter, which calls the matching
 * builder method or LoggerProperties setter. Missing sections, or sections of the wrong shape, are
 * skipped and leave the builder's values as they were.
 */
package cn.lanriza.api.v4;

import cn.lanriza.api.Args;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import cn.lanriza.api.logger.Logger;
import cn.lanriza.api.logger.LoggerFactory;
import cn.lanriza.api.logger.LoggerLevel;
import cn.lanriza.api.logger.LoggerProperties;
import cn.lanriza.api.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.yaml.snakeyaml.Yaml;

public class ServiceConfig {
    private static final Logger log = LoggerFactory.getLogger(ServiceConfig.class);
    /**
     * Null when the YAML document is empty, because the empty result serializes to the JSON text
     * "null".
     */
    private final JsonObject config;
    private final ServiceClientBuilder builder;
    /**
     * Obtained from LoggerProperties.of() and written only by setLog; load does not return it.
     */
    private final LoggerProperties properties;

    public ServiceConfig(InputStream stream) {
        this.builder = new ServiceClientBuilder();
        this.properties = LoggerProperties.of();
        Args.notNull(stream, "stream");
        Gson gson = Utils.gson;
        // Serializing the YAML tree of maps, lists and scalars to JSON text lets Gson rebuild it
        // as a JsonObject; the keys keep their YAML spelling.
        String json = gson.toJson((Object) new Yaml().load(stream));
        this.config = gson.fromJson(json, JsonObject.class);
    }

    public ServiceClientBuilder load() {
        // An empty file or one without the root key "fcs-api4" fails the check below.
        JsonElement element = config == null ? null : config.get("fcs-api4");
        Args.check(element != null && element.isJsonObject(), "Parse config file failed with content " + config);
        setLog(element.getAsJsonObject().get("log"));
        // The CRAM list is read from the key "cram-addresses" and goes to the builder's
        // discoveryAddresses.
        setCRAMAddresses(element.getAsJsonObject().get("cram-addresses"));
        setServiceAddresses(element.getAsJsonObject().get("service-addresses"));
        setAuth(element.getAsJsonObject().get("auth"));
        setSyncInterval(element.getAsJsonObject().get("sync-interval"));
        setRetry(element.getAsJsonObject().get("retry-times"));
        setDataCenterPriority(element.getAsJsonObject().get("data-center-priorities"));
        setPool(element.getAsJsonObject().get("pool"));
        setNet(element.getAsJsonObject().get("net"));
        return builder;
    }

    void setNet(JsonElement element) {
        // Timeouts here are in milliseconds, so "connect-timeout: 3000" gives 3000 ms; a quoted
        // "3000" also works because getAsInt parses string primitives, while a non-numeric string
        // throws NumberFormatException.
        if (element != null && element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.get("connect-timeout") != null && object.get("connect-timeout").isJsonPrimitive()) {
                this.builder.connectTimeout(object.get("connect-timeout").getAsInt(), TimeUnit.MILLISECONDS);
            }
            if (object.get("read-timeout") != null && object.get("read-timeout").isJsonPrimitive()) {
                this.builder.readTimeout(object.get("read-timeout").getAsInt(), TimeUnit.MILLISECONDS);
            }
            if (object.get("keep-alive") != null && object.get("keep-alive").isJsonPrimitive()) {
                this.builder.keepAlive(object.get("keep-alive").getAsBoolean());
            }
        }
    }

    void setPool(JsonElement element) {
        if (element != null && element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Unlike the millisecond values under "net", min-idle-timeout is in seconds, and
            // separate-timeout goes to separateTimeout, which also takes seconds.
            if (object.get("max-size") != null && object.get("max-size").isJsonPrimitive()) {
                this.builder.maxPoolSize(object.get("max-size").getAsInt());
            }
            if (object.get("min-idle-timeout") != null && object.get("min-idle-timeout").isJsonPrimitive()) {
                this.builder.minIdleTimeout(object.get("min-idle-timeout").getAsInt(), TimeUnit.SECONDS);
            }
            if (object.get("separate-timeout") != null && object.get("separate-timeout").isJsonPrimitive()) {
                this.builder.separateTimeout(object.get("separate-timeout").getAsInt());
            }
        }
    }

    void setDataCenterPriority(JsonElement element) {
        // An array gives the priorities in list order; an object gives its values in key order, so
        // {a: dc2, b: dc1} yields [dc2, dc1].
        if (element != null && element.isJsonArray()) {
            LinkedList<String> priorities = new LinkedList<>();
            for (JsonElement e : element.getAsJsonArray()) {
                priorities.add(e.getAsString());
            }
            this.builder.dataCenterPriority(priorities.toArray(new String[0]));
        }
        if (element != null && element.isJsonObject()) {
            LinkedList<String> priorities = new LinkedList<>();
            for (String key : element.getAsJsonObject().keySet()) {
                priorities.add(element.getAsJsonObject().get(key).getAsString());
            }
            this.builder.dataCenterPriority(priorities.toArray(new String[0]));
        }
    }

    void setRetry(JsonElement element) {
        // A scalar becomes the retry count; any other shape is ignored.
        if (element != null && element.isJsonPrimitive()) {
            this.builder.retry(element.getAsInt());
        }
    }

    void setSyncInterval(JsonElement element) {
        if (element != null && element.isJsonPrimitive()) {
            // The interval is always in seconds, so "sync-interval: 30" means 30 seconds.
            this.builder.syncInterval(element.getAsInt(), TimeUnit.SECONDS);
        }
    }

    /**
     * Three shapes are accepted: one scalar goes to the varargs overload, while an array or the
     * values of an object go to the List overload, which clears the addresses already held, e.g.
     * ["a:1","b:2"] becomes a two-entry list.
     */
    void setCRAMAddresses(JsonElement element) {
        if (element != null && element.isJsonPrimitive()) {
            this.builder.discoveryAddresses(element.getAsString());
        }
        if (element != null && element.isJsonArray()) {
            ArrayList<String> addresses = new ArrayList<>();
            for (JsonElement e : element.getAsJsonArray()) {
                addresses.add(e.getAsString());
            }
            this.builder.discoveryAddresses(addresses);
        }
        if (element != null && element.isJsonObject()) {
            ArrayList<String> addresses = new ArrayList<>();
            for (String key : element.getAsJsonObject().keySet()) {
                addresses.add(element.getAsJsonObject().get(key).getAsString());
            }
            this.builder.discoveryAddresses(addresses);
        }
    }

    /**
     * Accepts the same three shapes as setCRAMAddresses, applied to the fixed service address
     * list.
     */
    void setServiceAddresses(JsonElement element) {
        if (element != null && element.isJsonPrimitive()) {
            this.builder.serviceAddresses(element.getAsString());
        }
        if (element != null && element.isJsonArray()) {
            ArrayList<String> addresses = new ArrayList<>();
            for (JsonElement e : element.getAsJsonArray()) {
                addresses.add(e.getAsString());
            }
            this.builder.serviceAddresses(addresses);
        }
        if (element != null && element.isJsonObject()) {
            ArrayList<String> addresses = new ArrayList<>();
            for (String key : element.getAsJsonObject().keySet()) {
                addresses.add(element.getAsJsonObject().get(key).getAsString());
            }
            this.builder.serviceAddresses(addresses);
        }
    }

    void setAuth(JsonElement element) {
        if (element != null && element.isJsonObject()) {
            JsonObject auth = element.getAsJsonObject();
            // A missing or non-scalar key leaves ak or sk null, and authWithAKSK is still called,
            // so any "auth" object switches the builder to AK/SK authorization.
            String ak = null, sk = null;
            if (auth.has("access-key") && auth.get("access-key").isJsonPrimitive()) {
                ak = auth.get("access-key").getAsString();
            }
            if (auth.has("secret-key") && auth.get("secret-key").isJsonPrimitive()) {
                sk = auth.get("secret-key").getAsString();
            }
            this.builder.authWithAKSK(ak, sk);
        }
    }

    /**
     * Each log key takes effect only when present as a scalar.
     */
    void setLog(JsonElement element) {
        if (element != null && element.isJsonObject()) {
            JsonObject logger = element.getAsJsonObject();
            JsonElement force = logger.get("force");
            if (force != null && force.isJsonPrimitive()) {
                this.properties.force(force.getAsBoolean());
            }
            JsonElement level = logger.get("level");
            if (level != null && level.isJsonPrimitive()) {
                // The level is upper-cased before valueOf, so "info" and "INFO" select the same
                // LoggerLevel.
                this.properties.level(LoggerLevel.valueOf(level.getAsString().toUpperCase()));
            }
            JsonElement consoleEnabled = logger.get("console-enabled");
            if (consoleEnabled != null && consoleEnabled.isJsonPrimitive()) {
                this.properties.consoleEnabled(consoleEnabled.getAsBoolean());
            }
            JsonElement fileEnabled = logger.get("file-enabled");
            if (fileEnabled != null && fileEnabled.isJsonPrimitive()) {
                this.properties.fileEnabled(fileEnabled.getAsBoolean());
            }
            JsonElement filepath = logger.get("filepath");
            if (filepath != null && filepath.isJsonPrimitive()) {
                this.properties.filepath(filepath.getAsString());
            }
            JsonElement filename = logger.get("filename");
            if (filename != null && filename.isJsonPrimitive()) {
                this.properties.filename(filename.getAsString());
            }
            JsonElement fileSize = logger.get("file-size");
            if (fileSize != null && fileSize.isJsonPrimitive()) {
                // file-size, file-history and async-size are passed as plain integers with no
                // unit, unlike async-frequency below, which is in milliseconds.
                this.properties.fileSize(fileSize.getAsInt());
            }
            JsonElement fileHistory = logger.get("file-history");
            if (fileHistory != null && fileHistory.isJsonPrimitive()) {
                this.properties.fileHistory(fileHistory.getAsInt());
            }
            JsonElement async = logger.get("async");
            if (async != null && async.isJsonPrimitive()) {
                this.properties.async(async.getAsBoolean());
            }
            JsonElement asyncSize = logger.get("async-size");
            if (asyncSize != null && asyncSize.isJsonPrimitive()) {
                this.properties.asyncSize(asyncSize.getAsInt());
            }
            JsonElement asyncFrequency = logger.get("async-frequency");
            if (asyncFrequency != null && asyncFrequency.isJsonPrimitive()) {
                this.properties.asyncFrequency(asyncFrequency.getAsInt(), TimeUnit.MILLISECONDS);
            }
        }
    }
}
