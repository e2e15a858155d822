/*
 * Drives ApiClient and ImageUploader over HTTP against an HttpApi backend. The backend starts on a
 * port it returns, and the JVM's http.proxyHost and http.proxyPort properties route the client's
 * requests to it. setUp saves the old property values and tearDown restores them and stops the
 * backend, so nothing leaks between tests. Pushes the backend would deliver are collected in
 * pushed for the messaging test. The tests cover registering and login, nearby search order and
 * filters, follows and fans, feeds with replies and praises, message push with offline fetch, and
 * image upload then download.
 */
package com.ixbetra.du.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixbetra.du.data.model.Dynamic;
import com.ixbetra.du.data.model.Item;
import com.ixbetra.du.data.model.OfflineMessage;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.obdario.msg.nio.mutual.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.HttpApi;

/** Drives ApiClient and ImageUploader against the backend stand-in through the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientTest {

    private final List<Message> pushed = new ArrayList<>();
    /**
     * The callback records every push; the host and port are what getServerInfo hands out, which
     * registersAndLogsIn checks for the port.
     */
    private final HttpApi backend = new HttpApi((account, m) -> pushed.add(m), "10.0.0.7", 9999);
    private final ApiClient api = ApiClient.getInstance();
    private String oldHost, oldPort;

    @Before
    public void setUp() throws Exception {
        // The port the backend listens on becomes the proxy port, so requests for any host reach
        // this backend.
        int port = backend.start(0);
        // setProperty returns the previous value, or null if it was unset, and tearDown uses that
        // to restore it.
        oldHost = System.setProperty("http.proxyHost", "127.0.0.1");
        oldPort = System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void tearDown() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        backend.stop();
    }

    private static void restore(String key, String value) {
        // System.setProperty refuses a null value, so an unset property is cleared instead.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    private Result register(String email, String nickname, int sex, String birthday) {
        RegisterInfo info = RegisterInfo.getInstance();
        info.email = email;
        info.nickname = nickname;
        info.password = "secret";
        info.sex = sex;
        info.birthday = birthday;
        // The fields are filled on the instance from getInstance and release is called before the
        // request; the local reference is what register sends.
        RegisterInfo.release();
        return api.register(info);
    }

    /** Registers and logs in; returns the logged-in user. */
    private User join(String email, String nickname, int sex, String birthday) {
        assertEquals(200, register(email, nickname, sex, birthday).code);
        // Login must succeed and return user and userinfo for the same account.
        Result login = api.login(email, "secret", true);
        assertEquals(200, login.code);
        assertEquals(login.user.userid, login.userinfo.userid);
        return login.user;
    }

    @Test
    public void registersAndLogsIn() {
        assertFalse(api.checkEmailExists("a@du.example").isExist);
        // A nickname with a space, plus and percent sign checks that it survives the request
        // encoding unchanged.
        User a = join("a@du.example", "小 明+%", 1, "1990-01-01");
        // In a fresh backend the first registered user gets id 1.
        assertEquals(1, a.userid);
        assertEquals("小 明+%", a.getNickname());
        assertTrue(a.age >= 35);
        assertTrue(api.checkEmailExists("a@du.example").isExist);
        // Registering the same email again is refused.
        assertNotEquals(200, register("a@du.example", "C", 2, "1991-01-01").code);
        Result wrong = api.login("a@du.example", "nope", true);
        assertNotEquals(200, wrong.code);
        // A failed login carries a non-empty message.
        assertFalse(wrong.msg.isEmpty());
        assertEquals("9999", api.getServerInfo(1).port);
    }

    @Test
    public void searchesNearbyNearestFirst() {
        User a = join("a@du.example", "A", 1, "1990-01-01");
        User b = join("b@du.example", "B", 2, "1995-06-01");
        assertEquals(200, api.reportLocation(a.userid, "A", 39.90, 116.40).code);
        assertEquals(200, api.reportLocation(b.userid, "B", 39.95, 116.40).code);
        // b is 0.01 degrees of latitude from the search point and a is 0.06, so b comes first;
        // 0.06 degrees is about 111.2 km times 0.06, or 6.67 km, the distance checked for a.
        List<Item> hits = api.searchNearby(39.96, 116.40, 0, 0, 0, 0, 0, 0, 1, 10);
        assertEquals(b.userid, hits.get(0).obj.userid);
        assertEquals(6.67, hits.get(1).dis, 0.01);
        // A nonzero third argument leaves one of the two users, and with the last two arguments 2
        // and 1 instead of 1 and 10 a single hit comes back.
        assertEquals(1, api.searchNearby(39.96, 116.40, 1, 0, 0, 0, 0, 0, 1, 10).size());
        assertEquals(1, api.searchNearby(39.96, 116.40, 0, 0, 0, 0, 0, 0, 2, 1).size());
    }

    @Test
    public void followsAndListsFans() {
        User a = join("a@du.example", "A", 1, "1990-01-01");
        User b = join("b@du.example", "B", 2, "1995-06-01");
        assertEquals(200, api.addFollow(a.userid, b.userid).code);
        // Following the same user twice is refused.
        assertNotEquals(200, api.addFollow(a.userid, b.userid).code);
        assertEquals(a.userid, api.getFans(b.userid).get(0).userid);
        // isFollow is compared with quotes included, as the client returns it.
        assertEquals("\"true\"", api.getUserDetailWithViewer(b.userid, a.userid).isFollow);
        assertEquals(200, api.updateDescription(b.userid, "你好 100%").code);
        assertEquals("你好 100%", api.getFollows(a.userid).get(0).getDesc());
    }

    @Test
    public void writesFeedsAndReplies() {
        User a = join("a@du.example", "A", 1, "1990-01-01");
        User b = join("b@du.example", "B", 2, "1995-06-01");
        assertEquals(200, api.publishFeed(b.userid, "今天 天气好", "", "").code);
        Dynamic feed = api.getAllDynamics(a.userid, 1, 10).get(0);
        assertEquals("今天 天气好", feed.getContent());
        assertEquals(200, api.replyFeed(feed.feedsId, a.userid, b.userid, "赞同!").code);
        // A reply with empty text counts as a praise; a second praise from the same user on the
        // same feed is refused.
        assertEquals(200, api.replyFeed(feed.feedsId, a.userid, b.userid, "").code);
        assertNotEquals(200, api.replyFeed(feed.feedsId, a.userid, b.userid, "").code);
        // b's feed appears among friend dynamics only after a follows b.
        assertTrue(api.getFriendDynamics(a.userid, 1, 10).isEmpty());
        api.addFollow(a.userid, b.userid);
        feed = api.getFriendDynamics(a.userid, 1, 10).get(0);
        assertEquals("赞同!", feed.replys.get(0).getContent());
        assertEquals(1, feed.replys.get(1).isZan);
    }

    @Test
    public void sendsPushesAndFetchesMessages() {
        User a = join("a@du.example", "A 一", 1, "1990-01-01");
        User b = join("b@du.example", "B", 2, "1995-06-01");
        assertEquals(200, api.sendMessage(b.userid, a.userid, "在吗?", null).code);
        // The push goes to the first argument of sendMessage, so that argument is the receiver.
        assertEquals(b.userid, pushed.get(0).getReceiverUserid());
        List<OfflineMessage> inbox = api.getOfflineMessages(0, b.userid);
        assertEquals("在吗?", inbox.get(0).getContent());
        assertEquals("A 一", inbox.get(0).getSender());
        // The offline message and the push share a timestamp; fetching from that timestamp returns
        // nothing, so a message at exactly that time is left out.
        assertEquals(inbox.get(0).timestamp, pushed.get(0).getTimestamp());
        assertTrue(api.getOfflineMessages(inbox.get(0).timestamp, b.userid).isEmpty());
    }

    @Test
    public void uploadsAndServesImages() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // These bytes are compared byte for byte after the round trip.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 0, 13, 10, 45, 45, 1, 2, 3};
        Files.write(file.toPath(), bytes);
        Result result = new ImageUploader().uploadImage(file);
        assertEquals(200, result.code);
        // The returned address is on the upload host, which the proxy setting also routes to the
        // backend.
        assertTrue(result.url.startsWith("http://www.upload.example/marriage/images/"));
        HttpURLConnection conn = (HttpURLConnection) new URL(result.url).openConnection();
        // Fetching the address gives the .jpg file back as image/jpeg with its exact content.
        assertEquals("image/jpeg", conn.getContentType());
        assertArrayEquals(bytes, conn.getInputStream().readAllBytes());
        file.delete();
    }
}
