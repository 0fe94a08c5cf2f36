/*
 * Part of the replacement of the app's web services (see Server): the find tab. HandlerApp.ashx
 * 001020 channels; frmActive.aspx 1001 signed in today?, 1002 sign in (+5 ledou once a day);
 * appapi.ashx rankings 070006 achievement (glory badges), 060007 level, 090013 flowers received.
 * Also the game pages the game links open: each load is a round that spends the game's energy.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import static stubserver.Api.data;
import static stubserver.Api.num;
import static stubserver.Api.obj;
import static stubserver.Api.status;
import static stubserver.Api.str;

class FindHandler {

    private final Store store;

    FindHandler(Store store) {
        this.store = store;
    }

    void register(Map<String, Api> routes) {
        routes.put("handlerapp.ashx 001020", this::channels);
        routes.put("frmactive.aspx 1001", this::signedIn);
        routes.put("frmactive.aspx 1002", this::signIn);
        routes.put("appapi.ashx 070006", body -> rank(body, u -> u.glory.size(), u -> u.level));
        routes.put("appapi.ashx 060007", body -> rank(body, u -> u.level, u -> u.glory.size()));
        routes.put("appapi.ashx 090013", body -> rank(body, u -> u.flowers, u -> u.bombs));
    }

    private Object channels(JsonObject body) {
        if (store.channels.isEmpty()) {
            return status("0", "暂无内容");
        }
        JsonObject out = status("1", "");
        out.add("List", Api.GSON.toJsonTree(store.channels));
        return out;
    }

    private Object signedIn(JsonObject body) {
        Store.User u = store.user(str(body, "UserID"));
        if (u == null) {
            return status("0", "请先登录");
        }
        JsonObject out = status("1", "");
        out.addProperty("result", Store.today().equals(u.signDay) ? "1" : "0");
        return out;
    }

    private Object signIn(JsonObject body) {
        Store.User u = store.user(str(body, "UserID"));
        if (u == null) {
            return status("0", "请先登录");
        }
        JsonObject out = status("1", "");
        if (Store.today().equals(u.signDay)) {
            out.addProperty("result", "0");
        } else {
            u.signDay = Store.today();
            u.ledou += 5;
            store.log(u, 0, 5, "每日签到");
            out.addProperty("result", "1");
        }
        return out;
    }

    /** Users by value, highest first: AllList one page of them, MyList uid's row with its rank. */
    private Object rank(JsonObject body, ToIntFunction<Store.User> value, ToIntFunction<Store.User> value1) {
        JsonObject d = data(body);
        List<Store.User> users = new ArrayList<>(store.users);
        users.sort((a, b) -> value.applyAsInt(a) != value.applyAsInt(b)
                ? value.applyAsInt(b) - value.applyAsInt(a) : a.id - b.id);
        List<JsonObject> all = new ArrayList<>();
        JsonArray mine = new JsonArray();
        for (int i = 0; i < users.size(); i++) {
            Store.User u = users.get(i);
            JsonObject row = obj("Usr_id", String.valueOf(u.id), "Usr_nickname", u.nickname, "Usr_head", u.head,
                    "orderid", String.valueOf(i + 1), "rvalues", String.valueOf(value.applyAsInt(u)),
                    "rvalues1", String.valueOf(value1.applyAsInt(u)));
            all.add(row);
            if (String.valueOf(u.id).equals(str(d, "uid"))) {
                mine.add(row);
            }
        }
        JsonObject out = status("1", "");
        out.add("MyList", mine);
        out.add("AllList", Api.page(all, d));
        return out;
    }

    /** The page of a game link ".../play/x.html?u===<uid>": a round, or "noEnergy" to the app's bridge. */
    static String play(Store store, URI uri) {
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        int at = query.lastIndexOf("===");
        Store.User u = store.user(at < 0 ? "" : query.substring(at + 3));
        JsonObject game = null;
        for (JsonObject g : store.games) {
            if (str(g, "Sg_link").startsWith("http://" + uri.getHost() + uri.getPath() + "?")) {
                game = g;
            }
        }
        if (game == null || u == null) {
            return Server.html(game == null ? "游戏不存在" : str(game, "Sg_name"), "请先登录", "");
        }
        int cost = num(game, "Sg_spi", 0);
        if (store.spi(u) < cost) {
            return Server.html(str(game, "Sg_name"), "精力不足",
                    "<script>window.onload=function(){newband.popShare('noEnergy','0','0');}</script>");
        }
        u.spi -= cost;
        return Server.html(str(game, "Sg_name"), str(game, "Sg_instruction") + "（本局消耗精力" + cost + "，剩余"
                + u.spi + "）", "");
    }
}
