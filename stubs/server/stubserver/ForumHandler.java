/*
 * Part of the replacement of the app's web services (see Server): the forum, flat bodies keyed by
 * "code". data.ashx (= Data.ashx): 10017 unread replies?, 10003 a topic with one page of floors,
 * 10014 the same with the author's floors only, 10008 collections, 10011 received replies,
 * 10018 search, 10004 one floor with all its comments (CommentDetails), 10007 a user's topics
 * (MyTopic). edit.ashx: 10015 flower, 10016 bomb, 10006 collect, 10020 delete a topic,
 * 10021 delete a floor, 20000 new topic, 20001 new floor, 20002 a comment on a floor
 * (CommentDetails), 10019 a report of a topic or floor (ReportActivity). 10004, 10007, 20002 and
 * 10019 are codes chosen here for screens whose code the app lacks. Floors are numbered from 2 (the
 * topic is floor 1); a deleted floor keeps its slot.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubserver.Api.data;
import static stubserver.Api.num;
import static stubserver.Api.obj;
import static stubserver.Api.status;
import static stubserver.Api.str;
import static stubserver.Store.brief;
import static stubserver.Store.contents;

class ForumHandler {

    static final String IMG_MARK = "№てimgて№";

    private final Store store;

    ForumHandler(Store store) {
        this.store = store;
    }

    void register(Map<String, Api> routes) {
        routes.put("data.ashx 10017", this::unread);
        routes.put("data.ashx 10003", body -> topic(body, false));
        routes.put("data.ashx 10014", body -> topic(body, true));
        routes.put("data.ashx 10008", this::collections);
        routes.put("data.ashx 10011", this::replies);
        routes.put("data.ashx 10018", this::search);
        routes.put("data.ashx 10004", this::floor);
        routes.put("data.ashx 10007", this::userTopics);
        routes.put("edit.ashx 10015", body -> prop(body, PropHandler.FLOWER));
        routes.put("edit.ashx 10016", body -> prop(body, PropHandler.BOMB));
        routes.put("edit.ashx 10006", this::collect);
        routes.put("edit.ashx 10020", this::deleteTopic);
        routes.put("edit.ashx 10021", this::deleteFloor);
        routes.put("edit.ashx 20000", this::newTopic);
        routes.put("edit.ashx 20001", this::newFloor);
        routes.put("edit.ashx 20002", this::comment);
        routes.put("edit.ashx 10019", this::report);
    }

    /** Flat {userId} or wrapped {data: {uid}}: resultCode "1" while received replies are unread. */
    private Object unread(JsonObject body) {
        Store.User u = store.user(body.has("data") ? str(data(body), "uid") : str(body, "userId"));
        int n = 0;
        for (Store.Reply r : store.replies) {
            n += u != null && r.to == u.id && !r.read ? 1 : 0;
        }
        JsonObject out = status("1", "");
        out.addProperty("resultCode", n > 0 ? "1" : "0");
        out.addProperty("result", n > 0 ? "您有" + n + "条新回复" : "暂无新回复");
        out.addProperty("point", n);
        return out;
    }

    /** The topic (num = floors + 1) and page `page` of `pageCount` floors; ordinal 2 = newest first. */
    private Object topic(JsonObject body, boolean authorOnly) {
        Store.Topic t = store.topic(str(body, "topicId"));
        if (t == null) {
            JsonObject out = status("0", "该贴已不存在");
            out.add("topData", obj("title", "", "num", "0", "contentList", new JsonArray(), "user", brief(null)));
            out.add("postsList", new JsonArray());
            return out;
        }
        List<JsonObject> floors = new ArrayList<>();
        for (int i = 0; i < t.floors.size(); i++) {
            if (!authorOnly || t.floors.get(i).user == t.user) {
                floors.add(post(t, t.floors.get(i), i + 2));
            }
        }
        if (num(body, "ordinal", 1) == 2) {
            Collections.reverse(floors);
        }
        int pageCount = Math.max(1, num(body, "pageCount", 20));
        int collect = 0;
        for (Store.Collect c : store.collections) {
            collect += c.topic == t.id ? 1 : 0;
        }
        JsonObject top = obj("id", String.valueOf(t.id), "title", t.title, "time", t.time,
                "num", String.valueOf(floors.size() + 1), "good", String.valueOf(t.good), "bad", String.valueOf(t.bad),
                "isad", t.deleted ? "1" : "0", "content", t.text, "collect", String.valueOf(collect),
                "totalPage", String.valueOf(floors.size() / pageCount + 1), "user", brief(store.user(t.user)),
                "contentList", contents(t.text, t.images), "imageList", new JsonArray());
        JsonObject out = status("1", "");
        out.add("topData", top);
        out.add("postsList", Api.page(floors, num(body, "page", 1), pageCount));
        return out;
    }

    private JsonObject post(Store.Topic t, Store.Floor f, int floorNum) {
        JsonArray comments = new JsonArray();
        if (!f.deleted) {
            for (Store.Comment c : f.comments) {
                comments.add(obj("time", c.time, "content", c.content, "id", c.id, "user", brief(store.user(c.user)),
                        "parentUser", brief(store.user(c.parent))));
            }
        }
        return obj("id", String.valueOf(f.id), "isad", f.deleted ? "1" : "0", "time", f.time,
                "P_tab", String.valueOf(t.theme), "floorNum", String.valueOf(floorNum), "user", brief(store.user(f.user)),
                "content", f.deleted ? "" : f.text,
                "contentList", f.deleted ? contents("该楼层已被删除", new ArrayList<>()) : contents(f.text, f.images),
                "commentListNum", comments.size(), "commentList", comments);
    }

    /** One floor (postsId of topicId) as 10003 shows it, with all its comments; "0" when gone. */
    private Object floor(JsonObject body) {
        Store.Topic t = store.topic(str(body, "topicId"));
        int i = floorIndex(t, str(body, "postsId"));
        if (i < 0 || t.deleted || t.floors.get(i).deleted) {
            return status("0", "该楼层不存在");
        }
        return post(t, t.floors.get(i), i + 2);
    }

    /** The topics userId wrote, newest first; num = its floors, isad "1" = deleted. */
    private Object userTopics(JsonObject body) {
        Store.User u = store.user(str(body, "userId"));
        List<Store.Topic> mine = new ArrayList<>();
        for (Store.Topic t : store.topics) {
            if (u != null && t.user == u.id) {
                mine.add(t);
            }
        }
        mine.sort((a, b) -> b.time.compareTo(a.time));
        JsonArray list = new JsonArray();
        for (Store.Topic t : mine) {
            list.add(obj("id", String.valueOf(t.id), "themeid", String.valueOf(t.theme), "title", t.title,
                    "content", t.text, "num", String.valueOf(t.floors.size()), "good", String.valueOf(t.good),
                    "bad", String.valueOf(t.bad), "isad", t.deleted ? "1" : "0"));
        }
        JsonObject out = status("1", "");
        out.add("list", list);
        return out;
    }

    /** The user's collected topics. */
    private Object collections(JsonObject body) {
        Store.User u = store.user(str(body, "userId"));
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Collect c : store.collections) {
            Store.Topic t = store.topic(String.valueOf(c.topic));
            if (u != null && c.user == u.id && t != null) {
                rows.add(obj("themeId", String.valueOf(t.theme), "postsId", String.valueOf(t.id), "title", t.title,
                        "theme", store.themeName(t.theme), "time", c.time, "isad", t.deleted ? "1" : "0",
                        "user", brief(store.user(t.user))));
            }
        }
        JsonObject out = status("1", "");
        out.add("list", Api.page(rows, num(body, "page", 1), num(body, "pageCount", 1000)));
        return out;
    }

    /** Replies others made to the user's posts, newest first (ordinal 1: oldest first); marked read. */
    private Object replies(JsonObject body) {
        Store.User u = store.user(str(body, "userId"));
        List<Store.Reply> mine = new ArrayList<>();
        for (Store.Reply r : store.replies) {
            if (u != null && r.to == u.id) {
                mine.add(r);
            }
        }
        mine.sort((a, b) -> a.time.equals(b.time) ? b.id - a.id : b.time.compareTo(a.time));
        if (num(body, "ordinal", 2) == 1) {
            Collections.reverse(mine);
        }
        int size = Math.max(1, num(body, "pageCount", 10)), from = (Math.max(1, num(body, "page", 1)) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < mine.size() && i < from + size; i++) {
            Store.Reply r = mine.get(i);
            Store.Topic t = store.topic(String.valueOf(r.topic));
            list.add(obj("C_ID", String.valueOf(r.id), "C_T_ID", String.valueOf(r.topic),
                    "C_Th_ID", t == null ? "" : String.valueOf(t.theme), "datetime", r.time, "content", r.content,
                    "parentContent", r.parentContent, "isad", t == null || t.deleted ? "1" : "0", "typeLev", r.type,
                    "themeName", t == null ? "" : store.themeName(t.theme), "postFloor", String.valueOf(r.floor),
                    "user", brief(store.user(r.from)), "parentUser", brief(u)));
            r.read = true;
        }
        JsonObject out = status(list.size() == 0 ? "0" : "1", list.size() == 0 ? "已经加载到最后" : "");
        out.add("list", list);
        return out;
    }

    /** searchType 1: topics whose title holds searchText (pinned first, then newest); 2: users by nickname. */
    private Object search(JsonObject body) {
        String text = str(body, "searchText").trim();
        List<JsonObject> rows = new ArrayList<>();
        if (!text.isEmpty() && num(body, "searchType", 1) == 2) {
            for (Store.User u : store.users) {
                if (u.nickname.contains(text)) {
                    rows.add(brief(u));
                }
            }
        } else if (!text.isEmpty()) {
            List<Store.Topic> found = new ArrayList<>();
            for (Store.Topic t : store.topics) {
                if (t.title.contains(text)) {
                    found.add(t);
                }
            }
            found.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : b.time.compareTo(a.time));
            for (Store.Topic t : found) {
                rows.add(obj("id", String.valueOf(t.id), "title", t.title, "time", t.time, "isad", t.deleted ? "1" : "0",
                        "themeId", String.valueOf(t.theme), "themeName", store.themeName(t.theme),
                        "user", brief(store.user(t.user))));
            }
        }
        JsonObject out = status("1", "");
        out.add("list", Api.page(rows, num(body, "page", 1), num(body, "pageCount", 200)));
        return out;
    }

    /** Uses one of userId's flowers or bombs on the topic: good or bad + 1, and the author's count + 1. */
    private Object prop(JsonObject body, int pid) {
        Store.User u = store.user(str(body, "userId"));
        Store.Topic t = store.topic(str(body, "topicId"));
        if (u == null) {
            return edited("-1", "请先登录");
        }
        if (t == null || t.deleted) {
            return edited("-1", "话题不存在");
        }
        int owned = u.props.getOrDefault(String.valueOf(pid), 0);
        if (owned <= 0) {
            return edited("0", "道具数量不够");
        }
        u.props.put(String.valueOf(pid), owned - 1);
        Store.User author = store.user(t.user);
        if (pid == PropHandler.FLOWER) {
            t.good++;
            if (author != null) {
                author.flowers++;
            }
            return edited("1", "鲜花赠送成功");
        }
        t.bad++;
        if (author != null) {
            author.bombs++;
        }
        return edited("1", "炸弹使用成功");
    }

    private Object collect(JsonObject body) {
        Store.User u = store.user(str(body, "userId"));
        Store.Topic t = store.topic(str(body, "topicId"));
        if (u == null) {
            return edited("0", "请先登录");
        }
        if (t == null || t.deleted) {
            return edited("0", "话题不存在");
        }
        for (Store.Collect c : store.collections) {
            if (c.user == u.id && c.topic == t.id) {
                return edited("0", "话题不可重复收藏！");
            }
        }
        Store.Collect c = new Store.Collect();
        c.user = u.id;
        c.topic = t.id;
        c.time = Store.now();
        store.collections.add(c);
        return edited("1", "收藏成功");
    }

    private Object deleteTopic(JsonObject body) {
        Store.Topic t = store.topic(str(body, "topicId"));
        Store.User u = signedIn(body);
        if (t == null || t.deleted) {
            return edited("0", "话题不存在");
        }
        if (u == null || !u.admin && u.id != t.user) {
            return edited("0", "此功能只对管理员开放");
        }
        t.deleted = true;
        return edited("1", "删除成功");
    }

    private Object deleteFloor(JsonObject body) {
        Store.Topic t = store.topic(str(body, "topicId"));
        Store.User u = signedIn(body);
        Store.Floor f = null;
        for (Store.Floor x : t == null ? new ArrayList<Store.Floor>() : t.floors) {
            if (String.valueOf(x.id).equals(str(body, "postsId"))) {
                f = x;
            }
        }
        if (f == null || f.deleted) {
            return edited("0", "该楼层不存在");
        }
        if (u == null || !u.admin && u.id != f.user) {
            return edited("0", "此功能只对管理员开放");
        }
        f.deleted = true;
        return edited("1", "删除成功");
    }

    /** A topic in theme T_ID (the first theme when absent or unknown), with at most 5 pictures. */
    private Object newTopic(JsonObject body) {
        Store.User u = store.user(str(body, "userId"));
        if (u == null) {
            return edited("0", "请先登录");
        }
        if (str(body, "title").trim().isEmpty()) {
            return edited("-1", "标题不能为空");
        }
        Store.Topic t = new Store.Topic();
        t.id = store.newId();
        t.theme = num(body, "T_ID", 0);
        t.theme = store.themeName(t.theme).isEmpty() ? store.themes.get(0).T_ID : t.theme;
        t.user = u.id;
        t.title = str(body, "title").trim();
        t.time = Store.now();
        t.text = str(body, "detail").replace(IMG_MARK, "");
        t.images = pictures(body, 5);
        store.topics.add(t);
        JsonObject out = edited("1", "发表成功");
        out.addProperty("point", "0");
        return out;
    }

    /** A floor at the end of the topic, with at most 3 pictures; the topic's author gets a 10011 entry. */
    private Object newFloor(JsonObject body) {
        Store.User u = store.user(str(body, "userId"));
        Store.Topic t = store.topic(str(body, "topicId"));
        if (u == null) {
            return edited("-1", "请先登录");
        }
        if (t == null || t.deleted) {
            return edited("-1", "话题不存在");
        }
        Store.Floor f = new Store.Floor();
        f.id = store.newId();
        f.user = u.id;
        f.time = Store.now();
        f.text = str(body, "detail").replace(IMG_MARK, "");
        f.images = pictures(body, 3);
        t.floors.add(f);
        if (t.user != u.id) {
            Store.Reply r = new Store.Reply();
            r.id = store.newId();
            r.to = t.user;
            r.from = u.id;
            r.topic = t.id;
            r.floor = t.floors.size() + 1;
            r.type = "1";
            r.content = f.text;
            r.parentContent = body.has("Parentdetail") ? str(body, "Parentdetail") : t.title;
            r.time = f.time;
            store.replies.add(r);
        }
        return edited("1", "回复成功");
    }

    /**
     * A comment by userId (checked against pwd) on floor postsId; parentUserId (0 = none) is the author
     * of the comment it answers. That author, or else the floor's, gets a 10011 entry.
     */
    private Object comment(JsonObject body) {
        Store.User u = signedIn(body);
        Store.Topic t = store.topic(str(body, "topicId"));
        int i = floorIndex(t, str(body, "postsId"));
        if (u == null) {
            return edited("-1", "请先登录");
        }
        if (i < 0 || t.deleted || t.floors.get(i).deleted) {
            return edited("-1", "该楼层不存在");
        }
        if (str(body, "content").trim().isEmpty()) {
            return edited("-1", "内容不能为空");
        }
        Store.Floor f = t.floors.get(i);
        Store.Comment c = new Store.Comment();
        c.id = store.newId();
        c.user = u.id;
        c.parent = store.user(num(body, "parentUserId", 0)) == null ? 0 : num(body, "parentUserId", 0);
        c.time = Store.now();
        c.content = str(body, "content");
        Store.Reply r = new Store.Reply();
        r.parentContent = f.text;
        for (Store.Comment x : f.comments) {
            if (c.parent != 0 && x.user == c.parent) {
                r.parentContent = x.content;
            }
        }
        f.comments.add(c);
        r.to = c.parent != 0 ? c.parent : f.user;
        if (r.to != u.id) {
            r.id = store.newId();
            r.from = u.id;
            r.topic = t.id;
            r.floor = i + 2;
            r.type = "2";
            r.content = c.content;
            r.time = c.time;
            store.replies.add(r);
        }
        return edited("1", "评论成功");
    }

    /** A report by userId (checked against pwd) of the topic (type 1) or of floor postsId (type 2). */
    private Object report(JsonObject body) {
        Store.User u = signedIn(body);
        Store.Topic t = store.topic(str(body, "topicId"));
        int type = num(body, "type", 1);
        int i = floorIndex(t, str(body, "postsId"));
        if (u == null) {
            return edited("0", "请先登录");
        }
        if (t == null || t.deleted || type == 2 && (i < 0 || t.floors.get(i).deleted)) {
            return edited("0", type == 2 ? "该楼层不存在" : "话题不存在");
        }
        if (str(body, "reason").trim().isEmpty()) {
            return edited("0", "请选择举报理由");
        }
        int floor = type == 2 ? t.floors.get(i).id : 0;
        for (Store.Report x : store.reports) {
            if (x.user == u.id && x.topic == t.id && x.floor == floor) {
                return edited("0", "您已经举报过了");
            }
        }
        Store.Report r = new Store.Report();
        r.id = store.newId();
        r.user = u.id;
        r.topic = t.id;
        r.floor = floor;
        r.reason = str(body, "reason").trim();
        r.time = Store.now();
        store.reports.add(r);
        return edited("1", "举报成功，我们会尽快处理");
    }

    /** The index of floor postsId in the topic; -1 when there is none. */
    private static int floorIndex(Store.Topic t, String postsId) {
        for (int i = 0; t != null && i < t.floors.size(); i++) {
            if (String.valueOf(t.floors.get(i).id).equals(postsId.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The pictures of PictureList, a string ["b64","b64"] whose Base64 holds raw line breaks, with the
     * sizes of PictureSizeList ["w-h",...]; each is stored and served.
     */
    private List<Store.Img> pictures(JsonObject body, int max) {
        List<String> data = split(str(body, "PictureList")), sizes = split(str(body, "PictureSizeList"));
        List<Store.Img> images = new ArrayList<>();
        for (int i = 0; i < data.size() && images.size() < max; i++) {
            Store.Img img = new Store.Img();
            img.url = store.saveImage(Base64.getDecoder().decode(data.get(i)));
            String[] wh = i < sizes.size() ? sizes.get(i).split("-") : new String[0];
            img.w = wh.length == 2 ? Integer.parseInt(wh[0]) : 0;
            img.h = wh.length == 2 ? Integer.parseInt(wh[1]) : 0;
            images.add(img);
        }
        return images;
    }

    private static List<String> split(String list) {
        String s = list.trim().replaceAll("^\\[|\\]$", "");
        List<String> parts = new ArrayList<>();
        for (String p : s.split("\",\"")) {
            p = p.replaceAll("[\\s\"]", "");
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return parts;
    }

    /** The user of userId when pwd is that user's password hash. */
    private Store.User signedIn(JsonObject body) {
        Store.User u = store.user(str(body, "userId"));
        return u != null && u.password.equalsIgnoreCase(str(body, "pwd")) ? u : null;
    }

    /** The edit service's status: resultCode and result (the toast), with responseCode "1". */
    private static JsonObject edited(String code, String result) {
        return obj("responseCode", "1", "resultCode", code, "result", result);
    }
}
