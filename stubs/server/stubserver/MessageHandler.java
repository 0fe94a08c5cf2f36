/*
 * Part of the replacement of the app's web services (see Server): messages and friends of
 * appapi.ashx. 040010 message home, 040012 delete a conversation, 040001 system messages,
 * 040002 a conversation, 080005 send a chat message, 080002 add a friend, 080006 remove a friend.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Api.data;
import static stubserver.Api.num;
import static stubserver.Api.obj;
import static stubserver.Api.status;
import static stubserver.Api.str;

class MessageHandler {

    private final Store store;

    MessageHandler(Store store) {
        this.store = store;
    }

    void register(Map<String, Api> routes) {
        routes.put("appapi.ashx 040010", this::home);
        routes.put("appapi.ashx 040012", this::deleteConversation);
        routes.put("appapi.ashx 040001", this::system);
        routes.put("appapi.ashx 040002", this::conversation);
        routes.put("appapi.ashx 080005", this::send);
        routes.put("appapi.ashx 080002", this::addFriend);
        routes.put("appapi.ashx 080006", this::removeFriend);
    }

    /** The latest system message with the unread count (one row), then one row per chat partner. */
    private Object home(JsonObject body) {
        Store.User u = store.user(str(data(body), "uid"));
        if (u == null) {
            return status("0", "请先登录");
        }
        List<Store.SysMsg> sys = systemOf(u);
        if (sys.isEmpty()) {
            return status("0", "暂无消息");
        }
        int unread = 0;
        for (Store.SysMsg m : sys) {
            unread += m.read ? 0 : 1;
        }
        Store.SysMsg last = sys.get(0);
        Store.User sender = store.user(last.sender);
        JsonArray system = new JsonArray();
        system.add(obj("Lb_title", last.title, "Lb_content", last.content, "Lb_timeord", last.time,
                "Usr_head", sender != null ? sender.head : last.img, "Msg_state", String.valueOf(unread),
                "Lb_sender", String.valueOf(last.sender)));
        // partner -> that conversation, oldest first
        Map<Integer, List<Store.Chat>> partners = new LinkedHashMap<>();
        for (Store.Chat c : visible(u)) {
            partners.computeIfAbsent(c.from == u.id ? c.to : c.from, k -> new ArrayList<>()).add(c);
        }
        List<Map.Entry<Integer, List<Store.Chat>>> rows = new ArrayList<>(partners.entrySet());
        rows.sort((a, b) -> last(b.getValue()).time.compareTo(last(a.getValue()).time));
        JsonArray friends = new JsonArray();
        for (Map.Entry<Integer, List<Store.Chat>> e : rows) {
            Store.User p = store.user(e.getKey());
            int noread = 0;
            for (Store.Chat c : e.getValue()) {
                noread += c.to == u.id && !c.read ? 1 : 0;
            }
            Store.Chat c = last(e.getValue());
            friends.add(obj("Lb_sender", String.valueOf(e.getKey()), "Usr_nickname", p == null ? "" : p.nickname,
                    "Usr_head", p == null ? null : p.head, "Lb_content", c.content, "Lb_timeord", c.time,
                    "noreadnum", String.valueOf(noread), "msgcount", String.valueOf(e.getValue().size()),
                    "Lb_mark", "0"));
        }
        JsonObject out = status("1", "");
        out.add("List", obj("SystemMsg", system, "FriendMsg", friends, "GroupMsg", new JsonArray()));
        return out;
    }

    private Object deleteConversation(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid"));
        int fid = num(d, "fid", -1);
        int n = 0;
        if (u != null) {
            for (Store.Chat c : store.chats) {
                if (c.from == u.id && c.to == fid && !c.fromDeleted) {
                    c.fromDeleted = true;
                    n++;
                } else if (c.to == u.id && c.from == fid && !c.toDeleted) {
                    c.toDeleted = true;
                    c.read = true;
                    n++;
                }
            }
        }
        return n > 0 ? status("1", "删除成功") : status("0", "没有可删除的消息");
    }

    /** One page of the user's system messages, newest first; they are marked read. */
    private Object system(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid"));
        if (u == null) {
            return status("0", "请先登录");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Store.SysMsg m : systemOf(u)) {
            rows.add(obj("Lb_type", m.type, "Sm_id", String.valueOf(m.id), "Lb_content", m.content,
                    "Lb_recipients", String.valueOf(m.to), "Lb_title", m.title, "Lb_timeord", m.time,
                    "Gp_img", m.img, "Gp_name", m.name));
        }
        JsonArray page = Api.page(rows, d);
        if (page.size() == 0) {
            return status("0", "已经加载到最后");
        }
        for (int i = 0; i < page.size(); i++) {
            for (Store.SysMsg m : store.sysmsgs) {
                if (String.valueOf(m.id).equals(str(page.get(i).getAsJsonObject(), "Sm_id"))) {
                    m.read = true;
                }
            }
        }
        JsonObject out = status("1", "");
        out.add("List", page);
        return out;
    }

    /** The conversation of uid and fuid, oldest first; what fuid sent is marked read. */
    private Object conversation(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid"));
        int fuid = num(d, "fuid", -1);
        JsonArray rows = new JsonArray();
        if (u != null) {
            for (Store.Chat c : visible(u)) {
                if (c.from == fuid || c.to == fuid) {
                    Store.User sender = store.user(c.from);
                    rows.add(obj("Ib_id", String.valueOf(c.id), "Lb_content", c.content,
                            "Lb_recipients", String.valueOf(c.to), "Lb_sender", c.from, "Lb_timeord", c.time,
                            "Lb_title", "", "Usr_head", sender == null ? "" : sender.head));
                    if (c.to == u.id) {
                        c.read = true;
                    }
                }
            }
        }
        JsonObject out = status(u == null ? "0" : "1", "");
        out.add("List", rows);
        return out;
    }

    private Object send(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid")), f = store.user(str(d, "fuid"));
        if (u == null || f == null) {
            return status("-1", "用户不存在");
        }
        if (str(d, "msg").trim().isEmpty()) {
            return status("-1", "内容不能为空");
        }
        Store.Chat c = new Store.Chat();
        c.id = store.newId();
        c.from = u.id;
        c.to = f.id;
        c.content = str(d, "msg");
        c.time = Store.now();
        store.chats.add(c);
        return status("1", "发送成功");
    }

    /**
     * The request waits until fuid asks back (the app has no accept call), which makes the two friends;
     * asking again while it waits changes nothing. fuid gets a system message.
     */
    private Object addFriend(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "uid")), f = store.user(str(d, "fuid"));
        if (u == null || f == null || u == f) {
            return status("-1", "用户不存在");
        }
        if (store.friends(u.id, f.id)) {
            return status("-2", "已经是好友");
        }
        boolean mutual = store.requests.removeIf(r -> r[0] == f.id && r[1] == u.id);
        if (!mutual && store.requests.stream().anyMatch(r -> r[0] == u.id && r[1] == f.id)) {
            return status("1", "好友申请已经提交");
        }
        (mutual ? store.friends : store.requests).add(new int[] {u.id, f.id});
        store.sysMsg(f.id, u, "好友申请", u.nickname + " " + (str(d, "msg").isEmpty() ? "申请加您为好友" : str(d, "msg")));
        return status("1", "好友申请已经提交");
    }

    private Object removeFriend(JsonObject body) {
        JsonObject d = data(body);
        int uid = num(d, "uid", -1), fuid = num(d, "fuid", -1);
        boolean removed = store.friends.removeIf(f -> f[0] == uid && f[1] == fuid || f[0] == fuid && f[1] == uid);
        return removed ? status("1", "删除好友成功") : status("0", "你们还不是好友");
    }

    /** The user's system messages, newest first. */
    private List<Store.SysMsg> systemOf(Store.User u) {
        List<Store.SysMsg> list = new ArrayList<>();
        for (Store.SysMsg m : store.sysmsgs) {
            if (m.to == u.id) {
                list.add(m);
            }
        }
        list.sort((a, b) -> a.time.equals(b.time) ? b.id - a.id : b.time.compareTo(a.time));
        return list;
    }

    /** The chat messages the user sent or received and has not deleted, oldest first. */
    private List<Store.Chat> visible(Store.User u) {
        List<Store.Chat> list = new ArrayList<>();
        for (Store.Chat c : store.chats) {
            if (c.from == u.id && !c.fromDeleted || c.to == u.id && !c.toDeleted) {
                list.add(c);
            }
        }
        return list;
    }

    private static Store.Chat last(List<Store.Chat> list) {
        return list.get(list.size() - 1);
    }
}
