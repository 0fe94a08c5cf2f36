/*
 * Part of the replacement of the app's web services (see Server): games, energy, props and ledou of
 * appapi.ashx. 100003 game list with energy and ledou, 090008 use a prop, 090002 buy a prop,
 * 090012 the prop store, 050004 ledou balance, 050006 ledou ledger.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Api.data;
import static stubserver.Api.num;
import static stubserver.Api.obj;
import static stubserver.Api.status;
import static stubserver.Api.str;

class PropHandler {

    static final int BOMB = 1, FLOWER = 2, TOP_CARD = 5, FRUIT = 6;

    private final Store store;

    PropHandler(Store store) {
        this.store = store;
    }

    void register(Map<String, Api> routes) {
        routes.put("appapi.ashx 100003", this::games);
        routes.put("appapi.ashx 090008", this::use);
        routes.put("appapi.ashx 090002", this::buy);
        routes.put("appapi.ashx 090012", this::catalogue);
        routes.put("appapi.ashx 050004", this::balance);
        routes.put("appapi.ashx 050006", this::ledger);
    }

    /** Energy, ledou and the games; each link ends "===<uid>#", the uid the game page reads. */
    private Object games(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid"));
        JsonArray list = new JsonArray();
        int order = 0;
        for (JsonObject g : store.games) {
            JsonObject row = g.deepCopy();
            row.addProperty("Sg_link", str(g, "Sg_link") + (u == null ? "0" : String.valueOf(u.id)) + "#");
            row.addProperty("orderid", String.valueOf(++order));
            row.addProperty("viewstate", "1");
            list.add(row);
        }
        JsonObject out = status("1", "");
        out.add("data", obj("UserSPI", u == null ? "0" : String.valueOf(store.spi(u)),
                "MaxSPI", u == null ? "0" : String.valueOf(u.maxSpi),
                "UserPoint", u == null ? "0" : String.valueOf(u.ledou), "List", list));
        return out;
    }

    /**
     * Takes one pid from uid's props and applies it: totype 0 to user usedusrid (uid when absent),
     * pid 6 refills energy, 1 and 2 add to the bombs or flowers received; totype 1 to topic topicid,
     * pid 5 pins it. A topic already pinned is refused before uid's props are looked at.
     */
    private Object use(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid"));
        int pid = num(d, "pid", 0);
        if (u == null) {
            return status("-1", "请先登录");
        }
        Store.Topic t = store.topic(str(d, "topicid"));
        if (num(d, "totype", 0) == 1 && t != null && t.pinned) {
            return status("-1", "该话题已经置顶");
        }
        int owned = u.props.getOrDefault(String.valueOf(pid), 0);
        if (owned <= 0) {
            return status("0", "道具数量不够");
        }
        String message;
        if (num(d, "totype", 0) == 1) {
            if (pid != TOP_CARD) {
                return status("-1", "该道具不能用于话题");
            }
            if (t == null || t.deleted) {
                return status("-1", "话题不存在");
            }
            t.pinned = true;
            message = "话题置顶成功";
        } else {
            Store.User target = store.user(str(d, "usedusrid"));
            target = target == null ? u : target;
            if (pid == FRUIT) {
                if (store.spi(target) >= target.maxSpi) {
                    return status("-1", "精力已满，无需使用");
                }
                target.spi = target.maxSpi;
                message = "仙果儿使用成功";
            } else if (pid == BOMB) {
                target.bombs++;
                message = "炸弹使用成功";
            } else if (pid == FLOWER) {
                target.flowers++;
                message = "鲜花使用成功";
            } else {
                return status("-1", "该道具不能直接使用");
            }
        }
        u.props.put(String.valueOf(pid), owned - 1);
        return status("1", message);
    }

    /** Charges price x count in ledou and adds the props to uid's; it does not apply them. */
    private Object buy(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid"));
        JsonObject p = store.prop(num(d, "pid", 0));
        int count = Math.max(1, num(d, "count", 1));
        if (u == null || p == null) {
            return bought("-1", u == null ? "请先登录" : "道具不存在");
        }
        int cost = p.get("price").getAsInt() * count;
        if (u.ledou < cost) {
            return bought("2", "乐豆不足，购买失败");
        }
        u.ledou -= cost;
        u.props.merge(str(p, "P_id"), count, Integer::sum);
        store.log(u, 1, cost, "购买" + str(p, "P_name"));
        return bought("1", "购买成功");
    }

    private static JsonObject bought(String code, String message) {
        JsonObject out = status(code, message);
        out.addProperty("result", message);
        return out;
    }

    /** The catalogue by category (1 道具, 2 宝盒, 3 碎片), with how many uid owns. */
    private Object catalogue(JsonObject body) {
        Store.User u = store.user(str(data(body), "uid"));
        List<JsonObject> props = new ArrayList<>(store.props);
        props.sort(Comparator.comparingInt(p -> p.get("P_category").getAsInt()));
        JsonArray rows = new JsonArray();
        for (JsonObject p : props) {
            JsonObject row = p.deepCopy();
            row.addProperty("Up_count", u == null ? 0 : u.props.getOrDefault(str(p, "P_id"), 0));
            rows.add(row);
        }
        JsonArray list = new JsonArray();
        list.add(rows);
        JsonObject out = status("1", "");
        out.add("list", list);
        return out;
    }

    private Object balance(JsonObject body) {
        Store.User u = store.user(str(data(body), "uid"));
        if (u == null) {
            return status("0", "请先登录");
        }
        JsonObject out = status("1", "");
        out.addProperty("UserPoint", String.valueOf(u.ledou));
        return out;
    }

    /** The user's ledger, newest first. */
    private Object ledger(JsonObject body) {
        Store.User u = store.user(str(data(body), "uid"));
        if (u == null) {
            return status("0", "请先登录");
        }
        JsonArray rows = new JsonArray();
        for (int i = store.ledger.size() - 1; i >= 0; i--) {
            Store.Ledger l = store.ledger.get(i);
            if (l.user == u.id) {
                rows.add(obj("Pl_type", l.type, "Pl_point", l.point, "Pl_time", l.time, "Ent_name", l.name));
            }
        }
        JsonObject out = status("1", "");
        out.addProperty("UserPoint", String.valueOf(u.ledou));
        out.add("List", rows);
        return out;
    }
}
