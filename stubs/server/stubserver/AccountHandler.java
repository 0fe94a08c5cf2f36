/*
 * Part of the replacement of the app's web services (see Server): the account service app.ashx.
 * 001001 sign-in (code chosen for LoginActivity), 001002 password change, 001013 profile,
 * 001023 a game's high scores, 001026 the admin ids.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Api.data;
import static stubserver.Api.obj;
import static stubserver.Api.status;
import static stubserver.Api.str;

class AccountHandler {

    private final Store store;

    AccountHandler(Store store) {
        this.store = store;
    }

    void register(Map<String, Api> routes) {
        routes.put("app.ashx 001001", this::login);
        routes.put("app.ashx 001002", this::changePassword);
        routes.put("app.ashx 001013", this::profile);
        routes.put("app.ashx 001023", this::gameTop);
        routes.put("app.ashx 001026", this::admins);
    }

    /** data {phone, pwd (MD5, hex)} -> data {Usr_id, Usr_nickname, Usr_head}. */
    private Object login(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.userByPhone(str(d, "phone"));
        if (u == null || !u.password.equalsIgnoreCase(str(d, "pwd").trim())) {
            return status("0", "手机号或密码错误");
        }
        JsonObject out = status("1", "登录成功");
        out.add("data", obj("Usr_id", String.valueOf(u.id), "Usr_nickname", u.nickname, "Usr_head", u.head));
        return out;
    }

    /** data {newpwd (MD5), oldpwd (plain), phone}. */
    private Object changePassword(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.userByPhone(str(d, "phone"));
        if (u == null) {
            return status("-1", "用户不存在");
        }
        if (!u.password.equalsIgnoreCase(md5(str(d, "oldpwd")))) {
            return status("0", "原始密码输入错误");
        }
        if (str(d, "newpwd").isEmpty()) {
            return status("-1", "新密码不能为空");
        }
        u.password = str(d, "newpwd").toLowerCase();
        return status("1", "密码修改成功");
    }

    /** The profile of Usr_id, flat; IsFriend relative to My_id. */
    private Object profile(JsonObject body) {
        JsonObject d = data(body);
        Store.User u = store.user(str(d, "Usr_id"));
        if (u == null) {
            JsonObject out = status("0", "用户不存在");
            out.add("Usr_Proped", new JsonArray());
            out.add("Usr_Glory", new JsonArray());
            return out;
        }
        Store.User me = store.user(str(d, "My_id"));
        JsonArray proped = new JsonArray();
        proped.add(obj("P_name", "炸弹", "Up_count", String.valueOf(u.bombs)));
        proped.add(obj("P_name", "鲜花", "Up_count", String.valueOf(u.flowers)));
        JsonArray glory = new JsonArray();
        for (Store.Glory g : store.glories) {
            if (u.glory.contains(g.id) && glory.size() < 6) {
                glory.add(obj("G_img", g.img, "G_name", g.name));
            }
        }
        JsonObject out = status("1", "");
        out.addProperty("Usr_id", String.valueOf(u.id));
        out.addProperty("Usr_head", u.head);
        out.addProperty("Usr_nickname", u.nickname);
        out.addProperty("Usr_level", String.valueOf(u.level));
        out.addProperty("Usr_age", String.valueOf(u.age));
        out.addProperty("Usr_sex", String.valueOf(u.sex));
        out.addProperty("Usr_group", u.group);
        out.addProperty("Usr_address", u.address);
        out.addProperty("Usr_abstract", u.sign);
        out.addProperty("Usr_bgimg", u.bgimg);
        out.addProperty("IsFriend", me != null && store.friends(me.id, u.id) ? "1" : "0");
        out.add("Usr_Proped", wrap(proped));
        out.add("Usr_Glory", wrap(glory));
        return out;
    }

    /** data {uid, gid}: the game's best scores, and the user's own with its rank. */
    private Object gameTop(JsonObject body) {
        JsonObject d = data(body);
        String gid = str(d, "gid");
        List<Store.Score> rows = new ArrayList<>();
        for (Store.Score s : store.scores) {
            if (s.gid.equals(gid)) {
                rows.add(s);
            }
        }
        if (rows.isEmpty()) {
            return status("0", "暂无排行");
        }
        rows.sort((a, b) -> b.points - a.points);
        JsonArray top = new JsonArray(), mytop = new JsonArray();
        String name = "";
        for (JsonObject g : store.games) {
            if (str(g, "Sg_id").equals(gid)) {
                name = str(g, "Sg_name");
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            Store.Score s = rows.get(i);
            Store.User u = store.user(s.user);
            top.add(obj("usr_nickname", u == null ? "" : u.nickname, "g_points", String.valueOf(s.points),
                    "updatetime", s.time));
            if (String.valueOf(s.user).equals(str(d, "uid"))) {
                mytop.add(obj("orderid", String.valueOf(i + 1), "updatetime", s.time, "G_name", name,
                        "G_points", String.valueOf(s.points), "Gt_id", gid, "G_id", gid, "Usr_id", String.valueOf(s.user)));
            }
        }
        JsonObject out = status("1", "");
        out.add("data", obj("top", top, "mytop", mytop));
        return out;
    }

    /** data {"s0": uid, "s1": uid, ...} of the admins. */
    private Object admins(JsonObject body) {
        JsonObject ids = new JsonObject();
        for (Store.User u : store.users) {
            if (u.admin) {
                ids.addProperty("s" + ids.size(), String.valueOf(u.id));
            }
        }
        JsonObject out = status("1", "");
        out.add("data", ids);
        return out;
    }

    private static JsonArray wrap(JsonArray rows) {
        JsonArray a = new JsonArray();
        a.add(rows);
        return a;
    }

    static String md5(String text) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
