package com.ixbetra.du.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixbetra.du.TestEnv;
import com.ixbetra.du.app.DuApplication;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.db.RecUser;
import com.ixbetra.du.db.RecUserDao;
import com.ixbetra.du.message.MessageNotifier;
import com.ixbetra.du.pinyin.PrefsStore;
import com.obdario.msg.client.android.CIMConnectorManager;
import com.obdario.msg.client.android.CIMConnectorService;
import com.obdario.msg.client.android.OnCIMMessageListener;
import com.obdario.msg.nio.constant.CIMConstant;
import com.obdario.msg.nio.mutual.Message;
import com.obdario.msg.nio.mutual.SentBody;

import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** DuService logs in again, loads offline messages, keeps the IM link up; the app reports moves. */
@RunWith(RobolectricTestRunner.class)
public class DuServiceTest {

    @Rule
    public final TestEnv env = new TestEnv();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
    }

    /** Creates DuService, then the link service with the address it fetched; returns once the account is bound. */
    public static List<ServiceController<?>> startLink(TestEnv env, int userId) {
        List<ServiceController<?>> started = new ArrayList<>();
        started.add(Robolectric.buildService(DuService.class).create());
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.waitFor("IM address", () -> shadowOf(app).peekNextStartedService() != null);
        Intent link = shadowOf(app).getNextStartedService();
        started.add(Robolectric.buildService(CIMConnectorService.class, link).create().startCommand(0, 1));
        TestEnv.waitFor("auth", () -> env.im.getSessionManager().getSession(String.valueOf(userId)) != null);
        return started;
    }

    @Test
    public void autoLoginOfflineMessagesLinkReconnectAndLocationReport() {
        Application app = RuntimeEnvironment.getApplication();
        User me = TestEnv.join("me@du.cn", "阿明", 1, "1990-01-01");
        User peer = TestEnv.join("hong@du.cn", "小红", 2, "1992-02-02");
        assertEquals(200, ApiClient.getInstance().sendMessage(me.userid, peer.userid, "早[f01]", null).code);
        TestEnv.signIn(me, "me@du.cn");
        UserSession.getInstance().setUser(null); // a restart: only the saved login is left
        int[] refreshed = {0};
        MessageNotifier.getInstance().addRefreshListener(() -> refreshed[0]++);

        services.addAll(startLink(env, me.userid));
        TestEnv.waitFor("auto-login", () -> UserSession.getInstance().getUser() != null);
        assertEquals(me.userid, UserSession.getInstance().getUser().userid);

        TestEnv.waitFor("offline messages", () -> refreshed[0] == 1);
        DuMessage got = new DuMessageDao(app).findLatest(me.userid, peer.userid);
        assertEquals("早[f01]", got.content);
        assertEquals("", got.fileUri);
        assertEquals(0, got.isRead);
        RecUser contact = new RecUserDao(app).findByUsers(me.userid, peer.userid);
        assertEquals("小红", contact.name);
        assertEquals("", contact.iconUrl);

        IoSession bound = env.im.getSessionManager().getSession(String.valueOf(me.userid));
        SentBody heartbeat = new SentBody();
        heartbeat.setKey(CIMConstant.RequestKey.CLIENT_HEARTBEAT);
        CIMConnectorManager.getManager(app).send(heartbeat);
        TestEnv.waitFor("heartbeat answered", () -> bound.getAttribute("heartbeat") != null);

        // A pushed text that is not validly encoded is dropped; the next one is kept.
        for (String text : new String[] {"50%", "%E5%A5%BD"}) {
            Message m = new Message();
            m.setType("0");
            m.setSenderUserid(peer.userid);
            m.setReceiverUserid(me.userid);
            m.setContent(text);
            m.setTimestamp(System.currentTimeMillis() / 1000 + 1);
            env.im.push(String.valueOf(me.userid), m);
        }
        TestEnv.waitFor("pushed", () -> "好".equals(new DuMessageDao(app).findLatest(me.userid, peer.userid).content));

        // The server drops the link: DuService connects again 10 s later and authenticates.
        boolean[] closed = {false};
        CIMConnectorManager.getManager(app).registerMessageListener((OnCIMMessageListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {OnCIMMessageListener.class}, (p, m, a) -> {
                    closed[0] |= m.getName().equals("onConnectionClosed");
                    return m.getName().equals("equals") ? p == a[0] : null;
                }));
        bound.closeNow();
        TestEnv.waitFor("link closed", () -> closed[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestEnv.waitFor("reconnected", () -> {
            IoSession now = env.im.getSessionManager().getSession(String.valueOf(me.userid));
            return now != null && now != bound;
        });

        // A fix more than 1 km from the stored position is reported.
        TestEnv.setPosition(31.23, 121.47);
        PrefsStore.getInstance().setLocation(39.90, 116.40);
        ((DuApplication) app).relocate();
        TestEnv.waitFor("report", () -> ApiClient.getInstance().getUserDetail(me.userid).loc != null);
        assertArrayEquals(new double[] {121.47, 31.23}, ApiClient.getInstance().getUserDetail(me.userid).loc, 1e-6);
    }
}
