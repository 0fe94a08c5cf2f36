/*
 * Part of the replacement of the app's web services (see Server): one request of one service, the
 * JSON body in and the reply out, with the small JSON helpers the handlers share.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

public interface Api {

    Gson GSON = new Gson();

    /** Answers one request: a JsonObject, or a String sent as it is. */
    Object answer(JsonObject body);

    /** {k1: v1, k2: v2, ...}; values other than JSON elements go through Gson. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** The app's status reply: responseCode (a JSON string) and message. */
    static JsonObject status(String code, String message) {
        return obj("responseCode", code, "message", message);
    }

    /** The request's "data" object, or the body itself when it is flat. */
    static JsonObject data(JsonObject body) {
        JsonElement d = body.get("data");
        return d != null && d.isJsonObject() ? d.getAsJsonObject() : body;
    }

    /** A field as text, whether sent as a string or a number; "" when absent. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A field as a number, whether sent as a string or a number; def when absent or not a number. */
    static int num(JsonObject o, String key, int def) {
        try {
            return Integer.parseInt(str(o, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Page index (1-based) of size rows. */
    static JsonArray page(List<JsonObject> items, int index, int size) {
        JsonArray a = new JsonArray();
        long from = (long) (Math.max(1, index) - 1) * Math.max(1, size);
        for (long i = from; i < items.size() && i < from + Math.max(1, size); i++) {
            a.add(items.get((int) i));
        }
        return a;
    }

    /** The page that data d asks for with pageindex and pagesize; all rows when no size is sent. */
    static JsonArray page(List<JsonObject> items, JsonObject d) {
        return page(items, num(d, "pageindex", 1), num(d, "pagesize", Integer.MAX_VALUE));
    }
}
