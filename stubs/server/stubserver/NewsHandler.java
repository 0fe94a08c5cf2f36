/*
 * Part of the replacement of the app's web services (see Server): the news tabs of appapi.ashx.
 * 020006 news with slides, 020002 videos, 020003 pictures, 020004 同人 works. A page past the end
 * answers responseCode "1" with an empty List (020006: empty newsList and slideList).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import static stubserver.Api.data;
import static stubserver.Api.num;
import static stubserver.Api.obj;
import static stubserver.Api.page;
import static stubserver.Api.status;

class NewsHandler {

    private final Store store;

    NewsHandler(Store store) {
        this.store = store;
    }

    void register(Map<String, Api> routes) {
        routes.put("appapi.ashx 020006", this::news);
        routes.put("appapi.ashx 020002", body -> list(body, store.videos));
        routes.put("appapi.ashx 020003", body -> list(body, store.pictures));
        routes.put("appapi.ashx 020004", body -> list(body, store.tongren));
    }

    private Object news(JsonObject body) {
        JsonObject d = data(body);
        JsonArray rows = page(store.news, d);
        JsonArray slides = num(d, "pageindex", 1) == 1 ? page(store.slides, obj()) : new JsonArray();
        JsonObject out = status("1", "");
        out.add("List", obj("slideList", slides, "newsList", rows));
        return out;
    }

    private Object list(JsonObject body, List<JsonObject> items) {
        JsonArray rows = page(items, data(body));
        JsonObject out = status("1", "");
        out.add("List", rows);
        return out;
    }
}
