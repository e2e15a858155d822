/*
 * Drives the chat screen end to end, with two accounts joined through TestEnv, the first signed
 * in, and link services from DuServiceTest.startLink storing pushed messages in the same
 * DuMessageDao store the assertions read. The first test types faces and text and sends them. It
 * then sends an album image through SendImageActivity and checks what pushed messages do: one
 * arriving while this chat shows is appended and stored read, one for another conversation stays
 * unread, and one arriving after the chat is left is notified. It ends by checking that a camera
 * shot survives re-creation of the chat. The second test seeds twenty stored messages, opens the
 * chat from the notification, checks paging and unread counts, pulls down for older rows and goes
 * back to MainActivity. setUp runs before each test and tearDown destroys the services it started.
 */
package com.ixbetra.du.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.DuMessage;
import com.ixbetra.du.db.DuMessageDao;
import com.ixbetra.du.message.MessageListTest;
import com.ixbetra.du.service.DuServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A chat sends text with faces and an image and shows the peer's pushed messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public final TestEnv env = new TestEnv();
    /**
     * me is the signed-in account whose link receives pushes; hong is the peer the chat is opened
     * with.
     */
    private User me, hong;
    /**
     * Kept so tearDown can destroy every started service; left running they would carry into the
     * next test.
     */
    private List<ServiceController<?>> services;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same message table the link services write, so waitFor conditions can see sent and
     * pushed messages.
     */
    private final DuMessageDao messages = new DuMessageDao(app);
    /**
     * Counts notifications posted through the real NotificationManager, which is how the tests
     * tell a notified push from a shown one.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        me = TestEnv.join("me@du.cn", "阿明", 1, "1990-01-01");
        hong = TestEnv.join("hong@du.cn", "小红", 2, "1992-02-02");
        TestEnv.signIn(me, "me@du.cn");
        // The link is started for me.userid, so only messages addressed to me arrive on it.
        services = DuServiceTest.startLink(env, me.userid);
    }

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
    }

    private void hongSays(String text) {
        // The first argument of sendMessage is the receiver and the second the sender, as
        // ApiClientTest's push check shows, so this delivers text from hong to me; 200 is the
        // success code.
        assertEquals(200, ApiClient.getInstance().sendMessage(me.userid, hong.userid, text, null).code);
    }

    /** The chat's rows as shown: each one's text, or "image". */
    private static List<String> shown(Activity chat) {
        // The pull-to-refresh widget wraps a plain ListView; headers and footers surround the
        // message rows.
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.lv_chat)).getRefreshableView();
        List<String> rows = new ArrayList<>();
        // The bounds skip headers at the start and footers at the end; with one header, three
        // messages and one footer, getCount is 5 and i runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the read does not depend
            // on which rows are on screen.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_content);
            // Image rows hide the text view, so visibility alone decides between the text and the
            // word image.
            rows.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "image");
        }
        return rows;
    }

    /** The user scrolls to the top and pulls the list down. */
    private static void pullDown(Activity chat) {
        PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.lv_chat);
        // The list is moved to its first row and the looper idled so the widget sees it at the
        // top, where a downward drag can start a pull.
        pull.getRefreshableView().setSelection(0);
        ShadowLooper.idleMainLooper();
        // x stays at 100 while y goes 10, 60, 70, 800 and the finger lifts at 800, a downward drag
        // of 790 pixels in all.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 70}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}}) {
            // Arguments are down time, event time, action, x, y and meta state; both times are 0
            // because only the positions matter here.
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
    }

    @Test
    public void sendTextFacesAndImageThenSeePushedMessages() throws Exception {
        // The same four extras DetailTest expects UserDetailActivity to send; userName becomes the
        // title and urls is empty.
        Intent open = new Intent(app, ChatActivity.class).putExtra("userId", hong.userid).putExtra("sex", 2)
                .putExtra("userName", "小红").putExtra("urls", "");
        // setup runs create, start and resume, so the chat is showing and counts as open for later
        // pushes.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = controller.get();
        assertEquals("小红", chat.getSupportActionBar().getTitle());

        EditText input = (EditText) chat.findViewById(R.id.et_message);
        ViewPager faces = (ViewPager) chat.findViewById(R.id.vp_face);
        chat.findViewById(R.id.btn_face).performClick();
        assertEquals(View.VISIBLE, faces.getVisibility());
        // The pager builds its face pages only after the looper runs, so getChildAt(0) would find
        // nothing without this.
        ShadowLooper.idleMainLooper();
        GridView page = (GridView) faces.getChildAt(0);
        // Items 0 and 1 add the codes [f01] and [f02]; item 20 then removes the whole [f02],
        // leaving [f01] before the typed text.
        page.performItemClick(null, 0, 0);
        page.performItemClick(null, 1, 1);
        page.performItemClick(null, 20, 20); // the delete face takes [f02] whole
        input.append("你好");
        assertEquals("[f01]你好", input.getText().toString());
        // The text is five characters long, so the range covers it all; only the face code carries
        // an ImageSpan.
        assertEquals(1, input.getText().getSpans(0, 5, ImageSpan.class).length);
        chat.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous; state 1 on the newest stored message between the two users
        // marks it as sent.
        TestEnv.waitFor("text sent", () -> messages.findLatest(me.userid, hong.userid).state == 1);

        // An album photo goes through SendImageActivity, which uploads it.
        File photo = new File(app.getCacheDir(), "photo.png");
        // A real 40 by 30 PNG is written so that SendImageActivity gets a decodable image.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The original bytes are kept to check later that the upload leaves the file unchanged,
        // and to stand in as the camera output.
        byte[] picked = Files.readAllBytes(photo.toPath());
        chat.findViewById(R.id.btn_image).performClick();
        // Item 1 of the chooser leads to an activity for a picked Uri, while item 0, used further
        // down, leads to the camera with EXTRA_OUTPUT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The gallery's answer is simulated by returning the photo's file Uri as result data.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Handling that result makes the chat start SendImageActivity for a result; it is built
        // from exactly that intent.
        ShadowActivity.IntentForResult send = shadowOf(chat).getNextStartedActivityForResult();
        SendImageActivity sender = Robolectric.buildActivity(SendImageActivity.class, send.intent).setup().get();
        // The release button in the custom action bar starts the upload, and the activity finishes
        // when the upload is done.
        sender.getSupportActionBar().getCustomView().findViewById(R.id.btn_release).performClick();
        TestEnv.waitFor("uploaded", sender::isFinishing);
        assertArrayEquals(picked, Files.readAllBytes(photo.toPath())); // the user's photo is left as it was
        Intent uploaded = shadowOf(sender).getResultIntent();
        // The sender's result code and intent are handed back to the chat as the framework would
        // do on return.
        shadowOf(chat).receiveResult(send.intent, shadowOf(sender).getResultCode(), uploaded);
        TestEnv.waitFor("image sent", () -> messages.findLatest(me.userid, hong.userid).state == 1);
        // The sent image message stores the uploaded address from the urls extra as its fileUri.
        assertEquals(uploaded.getStringExtra("urls"), messages.findLatest(me.userid, hong.userid).fileUri);

        // While the chat shows, a pushed message is appended, stored read and not notified.
        hongSays("收到");
        // Three rows are expected: the face text, the image and the pushed reply.
        TestEnv.waitFor("pushed", () -> shown(chat).size() == 3);
        assertEquals(Arrays.asList("[f01]你好", "image", "收到"), shown(chat));
        // The push arrived while the chat showed, so it is stored read and posts no notification.
        assertEquals(0, messages.countUnread(me.userid, hong.userid));
        assertEquals(0, notifications.size());
        // Another user's message meanwhile stays unread and out of this chat.
        User lan = TestEnv.join("lan@du.cn", "小兰", 2, "1993-03-03");
        // A push from a third user goes to a different conversation, so it is stored unread and
        // the open chat still has three rows.
        assertEquals(200, ApiClient.getInstance().sendMessage(me.userid, lan.userid, "嗨", null).code);
        TestEnv.waitFor("other pushed", () -> messages.findLatest(me.userid, lan.userid) != null);
        assertEquals(1, messages.countUnread(me.userid, lan.userid));
        assertEquals(3, shown(chat).size());

        // After the chat is left, the next one is notified and unread.
        controller.pause().stop();
        hongSays("还在吗");
        TestEnv.waitFor("notified", () -> notifications.size() == 1);
        // The message tab's first conversation shows the latest text and an unread count of one.
        ListView conversations = MessageListTest.openMessageTab();
        assertEquals("还在吗", MessageListTest.text(conversations, 0, R.id.tv_msg));
        assertEquals("1", MessageListTest.text(conversations, 0, R.id.tv_unread_msg_count));

        // A camera photo reaches SendImageActivity though the chat is re-created meanwhile.
        ActivityController<ChatActivity> shooting = Robolectric.buildActivity(ChatActivity.class, open).setup();
        shooting.get().getApplicationInfo().targetSdkVersion = 30; // a file Uri goes out as it is
        shooting.get().findViewById(R.id.btn_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult shot = shadowOf(shooting.get()).getNextStartedActivityForResult();
        // The camera would write its picture to the EXTRA_OUTPUT path; writing the kept bytes
        // there plays that part.
        String shotPath = ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Files.write(new File(shotPath).toPath(), picked);
        // recreate destroys the chat and builds a new instance, so the shot path has to be carried
        // across for the result to be handled.
        ChatActivity again = shooting.recreate().get();
        // The camera returns no data intent when EXTRA_OUTPUT is given, hence null; the new
        // instance must start SendImageActivity with the same path extra.
        shadowOf(again).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        assertEquals(shotPath, shadowOf(again).getNextStartedActivityForResult().intent.getStringExtra("path"));
    }

    @Test
    public void notificationOpensChatOnNewestPageOlderOnPullBackToMain() {
        // In seconds: the seeded messages get times start+1 to start+20, all before now, so m1 is
        // the oldest and the later push is the newest.
        long start = System.currentTimeMillis() / 1000 - 1000;
        for (int i = 1; i <= 20; i++) {
            DuMessage m = new DuMessage();
            m.selfId = me.userid;
            m.userId = hong.userid;
            m.content = "m" + i;
            m.fileUri = "";
            m.createTime = start + i;
            // Seeded rows are not marked read, so with the push the unread count reaches 21.
            messages.insert(m);
        }
        hongSays("在吗");
        TestEnv.waitFor("notified", () -> notifications.size() == 1);
        // The notification's content intent is what a tap would start; refer 1 marks the chat as
        // opened from a notification.
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(1, open.getIntExtra("refer", 0));
        assertEquals(21, messages.countUnread(me.userid, hong.userid));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        List<String> rows = shown(chat);
        // The first page is the newest 15: m7 to m20 and the push; marking them read leaves m1 to
        // m6, so 21 unread become 6.
        assertEquals(15, rows.size());
        assertEquals("m7", rows.get(0));
        assertEquals("在吗", rows.get(14));
        assertEquals(6, messages.countUnread(me.userid, hong.userid));
        // Pulling down loads the six older rows, giving 21 in all with m1 first and nothing left
        // unread.
        pullDown(chat);
        assertEquals(21, shown(chat).size());
        assertEquals("m1", shown(chat).get(0));
        assertEquals(0, messages.countUnread(me.userid, hong.userid));

        // Opened from a notification, the chat starts MainActivity when closed with back.
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
