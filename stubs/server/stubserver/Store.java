/*
 * Part of the replacement of the app's web services (see Server): the services' state, kept in
 * memory and seeded at start from stubs/server/stubserver/data.json. Users, forum, messages, props,
 * ledger and the content lists; the handlers read and change it. Rows of catalogues (news, videos,
 * pictures, channels, games, props) carry the field names the app reads.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Api.obj;

public class Store {

    public static final Path DATA = Path.of("stubs/server/stubserver/data.json");
    static final long SPI_PERIOD = 5 * 60 * 1000L;   // 每五分钟恢复5点精力

    static class User {
        int id, sex, age, level, ledou, spi, maxSpi, flowers, bombs;
        String phone, password, nickname, head, bgimg, group, address, sign, signDay;
        boolean admin;
        Map<String, Integer> props = new HashMap<>();   // pid -> count owned
        List<Integer> glory = new ArrayList<>();
        transient long spiTime;
    }

    static class Glory { int id; String name, img; }
    static class Theme { int T_ID; String themeName; }
    static class Img { String url; int w, h; }

    static class Topic {
        int id, theme, user, good, bad;
        String title, time, text;
        boolean pinned, deleted;
        List<Img> images = new ArrayList<>();
        List<Floor> floors = new ArrayList<>();
    }

    static class Floor {
        int id, user;
        String time, text;
        boolean deleted;
        List<Img> images = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Comment { int id, user, parent; String time, content; }

    /** A reply or comment someone made to a user's post (10011). */
    static class Reply {
        int id, to, from, topic, floor;
        String type, content, parentContent, time;
        boolean read;
    }

    static class Collect { int user, topic; String time; }
    static class Report { int id, user, topic, floor; String reason, time; }   // floor 0 = the topic
    static class Ledger { int user, type, point; String time, name; }   // type 1 = spent

    static class SysMsg {
        int id, to, sender;
        String title, content, time, type, img, name;
        boolean read;
    }

    static class Chat {
        int id, from, to;
        String content, time;
        boolean read, fromDeleted, toDeleted;
    }

    static class Score { String gid; int user, points; String time; }

    List<User> users;
    List<Glory> glories;
    List<Theme> themes;
    List<Topic> topics;
    List<Reply> replies;
    List<Collect> collections;
    List<Report> reports;
    List<JsonObject> news, slides, videos, pictures, tongren, channels, games, props;
    List<Ledger> ledger;
    List<SysMsg> sysmsgs;
    List<Chat> chats;
    List<int[]> friends;
    List<int[]> requests = new ArrayList<>();   // friend requests waiting, {from, to}
    List<Score> scores;
    transient int seq = 100000;
    transient Map<String, byte[]> uploads = new HashMap<>();

    public static Store load(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Store s = Api.GSON.fromJson(in, Store.class);
            s.uploads = new HashMap<>();
            s.seq = 100000;
            long now = System.currentTimeMillis();
            for (User u : s.users) {
                u.spiTime = now;
            }
            return s;
        }
    }

    synchronized int newId() {
        return ++seq;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The user of an id sent as text or number; null for "", "0" or an unknown id. */
    User user(String id) {
        for (User u : users) {
            if (String.valueOf(u.id).equals(id.trim())) {
                return u;
            }
        }
        return null;
    }

    User user(int id) {
        return user(String.valueOf(id));
    }

    User userByPhone(String phone) {
        for (User u : users) {
            if (u.phone.equals(phone.trim())) {
                return u;
            }
        }
        return null;
    }

    Topic topic(String id) {
        for (Topic t : topics) {
            if (String.valueOf(t.id).equals(id.trim())) {
                return t;
            }
        }
        return null;
    }

    String themeName(int id) {
        for (Theme t : themes) {
            if (t.T_ID == id) {
                return t.themeName;
            }
        }
        return "";
    }

    JsonObject prop(int pid) {
        for (JsonObject p : props) {
            if (p.get("P_id").getAsInt() == pid) {
                return p;
            }
        }
        return null;
    }

    boolean friends(int a, int b) {
        for (int[] f : friends) {
            if (f[0] == a && f[1] == b || f[0] == b && f[1] == a) {
                return true;
            }
        }
        return false;
    }

    /** Current energy: 5 points come back every five minutes, up to the maximum. */
    int spi(User u) {
        long now = System.currentTimeMillis();
        long periods = (now - u.spiTime) / SPI_PERIOD;
        if (u.spi >= u.maxSpi) {
            u.spiTime = now;
        } else if (periods > 0) {
            u.spi = Math.min(u.maxSpi, u.spi + 5 * (int) periods);
            u.spiTime += periods * SPI_PERIOD;
        }
        return u.spi;
    }

    /** Stores an uploaded picture and returns the URL it is served under. */
    synchronized String saveImage(byte[] bytes) {
        String url = "http://img.example/upload/" + newId() + ".jpg";
        uploads.put(url.substring(url.indexOf("/upload/")), bytes);
        return url;
    }

    void log(User u, int type, int point, String name) {
        Ledger l = new Ledger();
        l.user = u.id;
        l.type = type;
        l.point = point;
        l.time = now();
        l.name = name;
        ledger.add(l);
    }

    void sysMsg(int to, User sender, String title, String content) {
        SysMsg m = new SysMsg();
        m.id = newId();
        m.to = to;
        m.sender = sender.id;
        m.title = title;
        m.content = content;
        m.time = now();
        m.type = "2";
        m.img = sender.head;
        m.name = sender.nickname;
        sysmsgs.add(m);
    }

    /** The user as the forum rows show it: UserLeve, Userhead, UserId, UserSex, Usernickname. */
    static JsonObject brief(User u) {
        if (u == null) {
            return obj("UserLeve", "", "Userhead", null, "UserId", 0, "UserSex", 2, "Usernickname", "");
        }
        return obj("UserLeve", String.valueOf(u.level), "Userhead", u.head, "UserId", u.id, "UserSex", u.sex,
                "Usernickname", u.nickname);
    }

    /** A post's contentList: the text as a type "0" entry, then each picture as a type "1" entry. */
    static JsonArray contents(String text, List<Img> images) {
        JsonArray a = new JsonArray();
        a.add(obj("type", "0", "content", text));
        for (Img i : images) {
            a.add(obj("type", "1", "content", "", "imageList", obj("smailImage", i.url, "bigImage", i.url,
                    "ImageWidth", String.valueOf(i.w), "ImageHeight", String.valueOf(i.h))));
        }
        return a;
    }
}
