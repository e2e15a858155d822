/*
 * Checks that the message tab lists one conversation per contact, merging locally stored messages
 * with those fetched by OfflineMessageLoader. setUp stores an older, read message with its
 * contact. It also sends two messages through the server, which only an offline load brings in.
 * The tests check the row text, the unread count in the title, opening a chat and deleting a
 * conversation for good. They also check that a failed or cancelled load keeps its window.
 * Completion is detected through AsyncTask's shared thread pool, and the main looper is idled
 * afterwards so the result reaches the UI.
 */
package com.ixbetra.du.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.chat.ChatActivity;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.db.RecUser;
import com.ixbetra.du.db.RecUserDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

/** The conversations of the message tab, built from offline messages; a deleted one stays gone. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    @Rule
    public final TestEnv env = new TestEnv();
    private User me, hong;
    /**
     * The local stores are read directly to check what the load and the delete left behind.
     */
    private final DuMessageDao messages = new DuMessageDao(RuntimeEnvironment.getApplication());
    private final RecUserDao contacts = new RecUserDao(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        me = TestEnv.join("me@du.cn", "阿明", 1, "1990-01-01");
        hong = TestEnv.join("hong@du.cn", "小红", 2, "1992-02-02");
        TestEnv.signIn(me, "me@du.cn");
        // An hour ago I wrote to 小兰 (user 99).
        DuMessage old = new DuMessage();
        old.selfId = me.userid;
        old.userId = 99;
        old.content = old.fileUri = "";
        // createTime is in seconds; at an hour old, this conversation sorts below the newer one.
        old.createTime = System.currentTimeMillis() / 1000 - 3600;
        // Sent, delivered and read, so it adds nothing to the unread count.
        old.isSend = old.state = old.isRead = 1;
        messages.insert(old);
        RecUser lan = new RecUser();
        lan.sendUserId = me.userid;
        lan.recUserId = 99;
        lan.name = "小兰";
        lan.sex = 2;
        lan.iconUrl = "";
        contacts.save(lan);
        // These go through the server only, so until an offline load runs the list shows just the
        // stored conversation.
        assertEquals(200, ApiClient.getInstance().sendMessage(me.userid, hong.userid, "你好[f01]", null).code);
        assertEquals(200, ApiClient.getInstance().sendMessage(me.userid, hong.userid, "在吗", null).code);
    }

    /** Opens the main screen on its "message" tab and returns the conversation list. */
    public static ListView openMessageTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
        // Idling lets the tab switch create the list before it is looked up.
        ShadowLooper.idleMainLooper();
        return (ListView) main.findViewById(R.id.lv_msg);
    }

    /** The text of a view in the list's row. */
    public static String text(ListView list, int row, int id) {
        // Each call draws the row anew with no convert view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Runs the offline message load as DuService does and waits until it is done. */
    private static void loadOffline() {
        // The load hands its fetch to AsyncTask's shared pool, so a rise in the completed count
        // marks the fetch as done. Idling the main looper then delivers its result.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        new OfflineMessageLoader(RuntimeEnvironment.getApplication()).load();
        TestEnv.waitFor("offline load", () -> pool.getCompletedTaskCount() > done);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void conversationsUnreadCountOpenAndDelete() {
        ListView list = openMessageTab();
        MainActivity main = (MainActivity) list.getContext();
        assertEquals(1, list.getAdapter().getCount());
        loadOffline();

        assertEquals(2, list.getAdapter().getCount());
        // The title counts the two unread messages.
        assertEquals("消息(2)", main.getSupportActionBar().getTitle());
        assertEquals("小红", text(list, 0, R.id.tv_name));
        assertEquals("在吗", text(list, 0, R.id.tv_msg));
        assertEquals("2", text(list, 0, R.id.tv_unread_msg_count));
        assertEquals("未读", text(list, 0, R.id.tv_state));
        assertEquals("小兰", text(list, 1, R.id.tv_name));

        // Row 0 is the newest conversation; tapping it opens the chat with that contact's id, sex
        // and name.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(hong.userid, chat.getIntExtra("userId", 0));
        assertEquals(2, chat.getIntExtra("sex", 0));
        assertEquals("小红", chat.getStringExtra("userName"));
        assertEquals("", chat.getStringExtra("urls"));

        // Confirming the delete removes both the messages and the contact row, and the title drops
        // its count.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("小兰", text(list, 0, R.id.tv_name));
        assertEquals("消息", main.getSupportActionBar().getTitle());
        assertNull(messages.findLatest(me.userid, hong.userid));
        assertNull(contacts.findByUsers(me.userid, hong.userid));

        // The next start's offline load does not bring the deleted messages back.
        loadOffline();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(messages.findLatest(me.userid, hong.userid));
    }

    /** A fetch that fails keeps its window: the next load still gets the messages. */
    @Test
    public void failedOfflineFetchIsRetriedFromTheSameTime() throws Exception {
        // The port is kept so the server can come back at the same address.
        int port = env.api.getPort();
        env.api.stop();
        // This load fails against the stopped server.
        loadOffline();
        env.api.start(port);
        loadOffline();
        // Both messages arrive on the retry, so the failure did not move the time the next fetch
        // starts from.
        assertEquals(2, messages.countUnread(me.userid, hong.userid));
    }

    /** A load cancelled by the next one after its fetch keeps its window too. */
    @Test
    public void cancelledOfflineLoadKeepsItsWindow() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        OfflineMessageLoader loader = new OfflineMessageLoader(RuntimeEnvironment.getApplication());
        loader.load();
        // Busy-waits instead of idling the main looper, so the first load's result stays
        // undelivered.
        while (pool.getCompletedTaskCount() == done) {
            Thread.yield(); // fetched; the result is not delivered yet
        }
        // The second load starts while the first result is still queued on the main looper.
        loader.load();
        // done + 1 waits for the second load's task as well.
        TestEnv.waitFor("second load", () -> pool.getCompletedTaskCount() > done + 1);
        ShadowLooper.idleMainLooper();
        // Exactly 2: after the cancelled load, the messages are there once, neither lost nor
        // stored twice.
        assertEquals(2, messages.countUnread(me.userid, hong.userid));
    }
}
