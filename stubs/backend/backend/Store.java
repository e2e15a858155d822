// Stand-in for the app's backend: its in-memory state and rules. Accounts (md5 passwords, unique
// emails, ids from 1), profiles, positions and nearby search, follows, blacklists, feeds with
// replies and praise, and chat messages. A broken rule throws Fail with a code other than 200
// and a Chinese message. Callers hold the lock (synchronize on the Store) around a request.
package backend;

import backend.Models.Feed;
import backend.Models.Item;
import backend.Models.Msg;
import backend.Models.Reply;
import backend.Models.User;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Store {

    /** A broken rule: code is never 200. */
    public static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<Integer, Set<Integer>> follows = new HashMap<>();
    private final Map<Integer, Set<Integer>> blacks = new HashMap<>();
    private final List<Feed> feeds = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextFeed = 1;

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- accounts and profiles

    User register(String email, String nickname, String md5, int sex, String birthday,
            int marriageStatus, int haschild, int hasChildNew, String iconurl) {
        if (email.isEmpty() || nickname.isEmpty() || md5.isEmpty()) {
            throw new Fail(400, "邮箱、昵称和密码不能为空");
        }
        if (byEmail.containsKey(email)) {
            throw new Fail(409, "该邮箱已被注册");
        }
        User u = new User();
        u.userid = users.size() + 1;
        u.email = email;
        u.nickname = nickname;
        u.password = md5;
        u.sex = sex;
        u.birthday = birthday;
        u.marriageStatus = marriageStatus;
        u.haschild = haschild;
        u.hasChildNew = hasChildNew;
        u.iconurl = iconurl;
        users.put(u.userid, u);
        byEmail.put(email, u);
        return u.fresh();
    }

    User login(String email, String md5) {
        User u = byEmail(email);
        if (!u.password.equals(md5)) {
            throw new Fail(401, "密码错误");
        }
        u.loginTime = String.valueOf(now());
        return u.fresh();
    }

    public synchronized boolean exists(String email) {
        return byEmail.containsKey(email);
    }

    /** The user with this id, age brought up to date. */
    public synchronized User user(int id) {
        User u = users.get(id);
        if (u == null) {
            throw new Fail(404, "用户不存在");
        }
        return u.fresh();
    }

    private User byEmail(String email) {
        User u = byEmail.get(email);
        if (u == null) {
            throw new Fail(404, "该邮箱未注册");
        }
        return u;
    }

    void update(int id, Map<String, String> params) {
        User u = user(id);
        boolean any = false;
        for (Map.Entry<String, String> e : params.entrySet()) {
            try {
                any |= u.set(e.getKey(), e.getValue());
            } catch (NumberFormatException ex) {
                throw new Fail(400, "资料格式不正确");
            }
        }
        if (!any) {
            throw new Fail(400, "没有要修改的资料");
        }
    }

    void setAlbum(int id, String imgurl) {
        user(id).imgurl = imgurl;
    }

    void deleteImage(int id, String url) {
        User u = user(id);
        List<String> album = new ArrayList<>(Arrays.asList(u.imgurl.split("\\|")));
        if (url.isEmpty() || !album.remove(url)) {
            throw new Fail(404, "图片不存在");
        }
        u.imgurl = String.join("|", album);
    }

    /** Resets the password to a random one and "mails" it (see mailTo). */
    String findPassword(String email) {
        User u = byEmail(email);
        String pwd = String.format("%06d", random.nextInt(1000000));
        u.password = md5(pwd);
        outbox.put(email, "您的新密码是 " + pwd);
        return outbox.get(email);
    }

    /** The last mail sent to this address, or null. */
    public synchronized String mailTo(String email) {
        return outbox.get(email);
    }

    void changePassword(String email, String oldMd5, String newMd5) {
        User u = byEmail(email);
        if (!u.password.equals(oldMd5)) {
            throw new Fail(401, "原密码错误");
        }
        if (newMd5.isEmpty()) {
            throw new Fail(400, "新密码不能为空");
        }
        u.password = newMd5;
    }

    // ---- positions

    void report(int id, double lat, double lon) {
        User u = user(id);
        u.lat = lat;
        u.lon = lon;
        u.located = true;
        u.loc = new double[] {lon, lat};
    }

    /** Located users nearest first; sex, marriage 0 and minage 0 mean any. Page starts at 1. */
    List<Item> nearby(double lat, double lon, int sex, int marriage, int minage, int maxage,
            int page, int size) {
        List<Item> hits = new ArrayList<>();
        for (User u : users.values()) {
            u.fresh();
            if (u.located && (sex == 0 || u.sex == sex)
                    && (marriage == 0 || u.marriageStatus == marriage)
                    && (minage == 0 || (u.age >= minage && u.age <= maxage))) {
                hits.add(new Item(u, km(lat, lon, u.lat, u.lon)));
            }
        }
        hits.sort(Comparator.comparingDouble((Item i) -> i.dis).thenComparingInt(i -> i.obj.userid));
        return page(hits, page, size);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0088 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(page, 1) - 1) * Math.max(size, 0);
        return from >= all.size() ? new ArrayList<>()
                : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---- follows and blacklists

    private static Set<Integer> of(Map<Integer, Set<Integer>> map, int id) {
        return map.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    public synchronized boolean isFollowing(int id, int other) {
        return of(follows, id).contains(other);
    }

    public synchronized boolean isBlacked(int id, int other) {
        return of(blacks, id).contains(other);
    }

    private void pair(int id, int other, String self) {
        user(id);
        user(other);
        if (id == other) {
            throw new Fail(400, self);
        }
    }

    void follow(int id, int other) {
        pair(id, other, "不能关注自己");
        if (isBlacked(id, other) || isBlacked(other, id)) {
            throw new Fail(403, "黑名单中的用户不能关注");
        }
        if (!of(follows, id).add(other)) {
            throw new Fail(409, "已经关注过了");
        }
    }

    void unfollow(int id, int other) {
        if (!of(follows, id).remove(other)) {
            throw new Fail(404, "没有关注该用户");
        }
    }

    void black(int id, int other) {
        pair(id, other, "不能把自己加入黑名单");
        if (!of(blacks, id).add(other)) {
            throw new Fail(409, "已经在黑名单中了");
        }
    }

    void unblack(int id, int other) {
        if (!of(blacks, id).remove(other)) {
            throw new Fail(404, "该用户不在黑名单中");
        }
    }

    List<User> follows(int id) {
        user(id);
        return of(follows, id).stream().map(this::user).collect(Collectors.toList());
    }

    List<User> fans(int id) {
        user(id);
        return users.values().stream().filter(u -> isFollowing(u.userid, id))
                .map(User::fresh).collect(Collectors.toList());
    }

    List<User> blacks(int id) {
        user(id);
        return of(blacks, id).stream().map(this::user).collect(Collectors.toList());
    }

    // ---- feeds

    Feed write(int id, String content, String phonetype, String imguri) {
        user(id);
        if (content.isEmpty() && imguri.isEmpty()) {
            throw new Fail(400, "内容不能为空");
        }
        Feed f = new Feed();
        f.feedsId = String.valueOf(nextFeed++);
        f.userid = id;
        f.content = content;
        f.phonetype = phonetype;
        f.imguri = imguri;
        f.createtime = now();
        feeds.add(f);
        return f;
    }

    private Feed feed(String feedsId) {
        for (Feed f : feeds) {
            if (f.feedsId.equals(feedsId)) {
                return f;
            }
        }
        throw new Fail(404, "动态不存在");
    }

    Reply reply(String feedsId, int from, int to, String content, boolean praise) {
        Feed f = feed(feedsId);
        User s = user(from), r = user(to);
        if (praise && f.replys.stream().anyMatch(x -> x.isZan > 0 && x.s_userid == from)) {
            throw new Fail(409, "已经赞过了");
        }
        if (!praise && content.isEmpty()) {
            throw new Fail(400, "回复内容不能为空");
        }
        Reply x = new Reply();
        x.feedsid = f.feedsId;
        x.s_userid = from;
        x.s_nickname = s.nickname;
        x.r_userid = to;
        x.r_nickname = r.nickname;
        x.iconurl = s.iconurl;
        x.content = praise ? "" : content;
        x.isZan = praise ? 1 : 0;
        x.modifytime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        f.replys.add(x);
        return x;
    }

    void deleteFeed(String feedsId) {
        feeds.remove(feed(feedsId));
    }

    /** Newest first: "all" (all but those I blacklisted), "friends" (those I follow, and me
     *  unless excludeSelf) or "self". */
    List<Feed> feeds(String kind, int id, boolean excludeSelf, int page, int size) {
        user(id);
        Predicate<Feed> keep;
        if (kind.equals("self")) {
            keep = f -> f.userid == id;
        } else if (kind.equals("friends")) {
            keep = f -> isFollowing(id, f.userid) || (!excludeSelf && f.userid == id);
        } else {
            keep = f -> !isBlacked(id, f.userid);
        }
        List<Feed> out = new ArrayList<>();
        for (int i = feeds.size() - 1; i >= 0; i--) {
            if (keep.test(feeds.get(i))) {
                out.add(feeds.get(i).withAuthor(user(feeds.get(i).userid)));
            }
        }
        return page(out, page, size);
    }

    // ---- messages

    Msg send(int from, int to, String content, String file) {
        User s = user(from), r = user(to);
        if (content.isEmpty() && file.isEmpty()) {
            throw new Fail(400, "消息内容不能为空");
        }
        if (isBlacked(to, from)) {
            throw new Fail(403, "对方已把你加入黑名单");
        }
        Msg m = new Msg();
        m.senderUserid = from;
        m.receiverUserid = to;
        m.sex = s.sex;
        m.age = s.fresh().age;
        m.sender = s.nickname;
        m.receiver = r.nickname;
        m.logo = s.iconurl;
        m.timestamp = now();
        m.file = file;
        m.content = content;
        messages.add(m);
        return m;
    }

    /** Messages to this user sent after the given time (seconds), oldest first. */
    List<Msg> messagesFor(int to, long after) {
        user(to);
        return messages.stream().filter(m -> m.receiverUserid == to && m.timestamp > after)
                .collect(Collectors.toList());
    }
}
