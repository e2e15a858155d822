/*
 * Unit-tests helpers in isolation under a plain Android Application. It covers hashing, URL
 * decoding, the distance between coordinates and the Chinese spelling used for sorting. It also
 * covers PrefsStore persistence across a reload, and HttpClient against a local HttpServer reached
 * through the JVM's HTTP proxy properties.
 */
package com.ixbetra.du.pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixbetra.du.data.HttpClient;
import com.ixbetra.du.data.UrlBuilder;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * With a plain Application, the app's own application class is not created for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void md5DecodeAndDistance() {
        // md5 returns the digest as 32 lower-case hex digits.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MiscUtils.md5("123456"));
        // '+' decodes to a space, %2B to a plus sign, and the UTF-8 byte sequences to Chinese
        // characters.
        assertEquals("张 三+", MiscUtils.decodeUrl("%E5%BC%A0+%E4%B8%89%2B"));
        assertEquals("", MiscUtils.decodeUrl(null));
        // An incomplete escape such as a trailing % comes back unchanged instead of throwing.
        assertEquals("100%", MiscUtils.decodeUrl("100%"));
        // Beijing to Shanghai is about 1070 km.
        double km = MiscUtils.calculateDistance(39.9042, 116.4074, 31.2304, 121.4737);
        // The check allows 20 km either way.
        assertTrue(km > 1050 && km < 1090);
    }

    @Test
    public void spellingGivesTheSortLetter() {
        // Spelling is lower-case pinyin with no tones or spaces, with ü written as v; non-Chinese
        // text passes through with its case kept.
        assertEquals("zhangsan", CharacterParser.getInstance().getSpelling("张三"));
        assertEquals("lvxiao", CharacterParser.getInstance().getSpelling("吕小"));
        assertEquals("Tom", CharacterParser.getInstance().getSpelling("Tom"));
    }

    @Test
    public void prefsKeepUserAndPosition() {
        PrefsStore.init(RuntimeEnvironment.getApplication());
        // Before any position is set, latitude reads as zero or below.
        assertTrue(PrefsStore.getInstance().getLatitude() <= 0);
        User user = new User();
        user.userid = 7;
        // The nickname is stored URL-encoded, and getNickname decodes it.
        user.nickname = "%E5%B0%8F%E7%BA%A2";
        PrefsStore.getInstance().setUser(user);
        PrefsStore.getInstance().setLocation(31.5, 121.25);
        // After clear and a fresh init the values still read back, so they were persisted and not
        // only held by the old instance.
        PrefsStore.clear();
        PrefsStore.init(RuntimeEnvironment.getApplication());
        assertEquals("小红", PrefsStore.getInstance().getUser().getNickname());
        assertEquals(121.25, PrefsStore.getInstance().getLongitude(), 0);
        // Setting null removes the stored user.
        PrefsStore.getInstance().setUser(null);
        assertNull(PrefsStore.getInstance().getUser());
    }

    @Test
    public void httpClientReadsJsonAndGivesNullOnFailure() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers ok.do with JSON echoing the
        // query as msg, down.do with status 500, and anything else with a body that is not JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] body = (path.endsWith("ok.do") ? "{\"code\":200,\"msg\":\"" + query + "\"}" : "not json").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.endsWith("down.do") ? 500 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            UrlBuilder ok = new UrlBuilder("http://www.server.example/marriage/cgi/ok.do");
            ok.addParam("email", "a@b.cn");
            Result result = new HttpClient().request(ok, Result.class);
            assertEquals(200, result.code);
            assertEquals("email=a@b.cn", result.msg);
            // A body that is not JSON and a 500 status both give null instead of throwing.
            assertNull(new HttpClient().request(new UrlBuilder("http://www.server.example/bad.do"), Result.class));
            assertNull(new HttpClient().request(new UrlBuilder("http://www.server.example/down.do"), Result.class));
        } finally {
            // Clearing the properties and stopping the server keep later tests from being routed
            // here.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
