/*
 * Opens UserDetailActivity for another user and checks the profile, album, follow, blacklist,
 * message and dynamics actions against the server state kept by the TestEnv rule. me is joined and
 * signed in before each test, and the viewed user is set up through ApiClient before the screen
 * opens so the first load already sees the album and the follow. Server calls are asynchronous, so
 * each action is clicked and then polled with TestEnv.waitFor until the button label or view
 * changes. The second test opens an id that was never registered and expects the error layout
 * instead of the buttons.
 */
package com.ixbetra.du.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.chat.ChatActivity;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.dynamic.OtherDynamicActivity;
import com.ixbetra.du.self.dynamic.ImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Another user's detail: profile, album, follow, blacklist, message, dynamics. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Two photo addresses joined by a vertical bar; the album shows one child per address and
     * ImageActivity gets the whole string plus an index.
     */
    private static final String ALBUM = "http://www.upload.example/a.jpg|http://www.upload.example/b.jpg";
    @Rule
    public final TestEnv env = new TestEnv();
    private User me;

    @Before
    public void setUp() throws IOException {
        me = TestEnv.join("me@du.cn", "我", 1, "1990-05-01");
        TestEnv.signIn(me, "me@du.cn");
    }

    private static UserDetailActivity open(int userId, String userName) {
        Intent intent = new Intent().putExtra("userId", userId).putExtra("userName", userName);
        // setup runs through resume, so loading the detail has started when the activity is
        // returned.
        return Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
    }

    private static String text(UserDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view, then waits until the text of view textId is the given one. */
    private static void click(UserDetailActivity a, int id, int textId, String text) {
        // A label changes only after the server answers, so waiting for the given text is what
        // shows the request finished.
        a.findViewById(id).performClick();
        TestEnv.waitFor(text, () -> text(a, textId).equals(text));
    }

    @Test
    public void profileFollowBlacklistMessageDynamicsAndPhotos() {
        User ta = TestEnv.join("ta@du.cn", "小红", 2, "1992-03-01");
        ApiClient.getInstance().updateImage(ta.userid, ALBUM);
        ApiClient.getInstance().addFollow(me.userid, ta.userid);

        UserDetailActivity a = open(ta.userid, "小红");
        // The button bar is shown only once the detail has loaded.
        TestEnv.waitFor("detail", () -> a.findViewById(R.id.layout_btn).isShown());
        assertEquals("小红", text(a, R.id.tv_name));
        // The viewed user registered with sex 2, which is shown as 女.
        assertEquals("女", text(a, R.id.tv_sex));
        ViewGroup album = (ViewGroup) a.findViewById(R.id.layout_album);
        assertEquals(2, album.getChildCount());
        // The second photo is clicked, so ImageActivity receives position 1 with the full album
        // string.
        album.getChildAt(1).findViewById(R.id.iv_photo).performClick();
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(ALBUM, photo.getStringExtra("urls"));
        assertEquals(1, photo.getIntExtra("position", -1));

        // followed (the server's flag): blacklisting is refused until unfollowed
        assertEquals("取消关注", text(a, R.id.btn_pay_attention));
        a.findViewById(R.id.btn_blacklist).performClick();
        // While following, blacklisting only shows a toast and changes nothing.
        assertEquals("你已关注对方，请先取消关注", ShadowToast.getTextOfLatestToast());
        click(a, R.id.btn_pay_attention, R.id.btn_pay_attention, "添加关注");
        // The label change is backed by the server: the follow is gone.
        assertFalse(env.api.store().isFollowing(me.userid, ta.userid));
        click(a, R.id.btn_blacklist, R.id.btn_blacklist, "取消拉黑");
        assertTrue(env.api.store().isBlacked(me.userid, ta.userid));

        // blacklisted: no message, no follow
        a.findViewById(R.id.btn_send_message).performClick();
        assertEquals("对方已在你的黑名单中", ShadowToast.getTextOfLatestToast());
        // Both refusals show the same text, so the toast is reset to prove the second click shows
        // it again.
        ShadowToast.reset();
        a.findViewById(R.id.btn_pay_attention).performClick();
        assertEquals("对方已在你的黑名单中", ShadowToast.getTextOfLatestToast());
        click(a, R.id.btn_blacklist, R.id.btn_blacklist, "拉黑名单");
        assertFalse(env.api.store().isBlacked(me.userid, ta.userid));
        // After unblacklisting, following works again and the server records it.
        click(a, R.id.btn_pay_attention, R.id.btn_pay_attention, "取消关注");
        assertTrue(env.api.store().isFollowing(me.userid, ta.userid));

        // With no block, the message button starts ChatActivity with the extras ChatTest opens the
        // chat with, urls empty.
        a.findViewById(R.id.btn_send_message).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ta.userid, chat.getIntExtra("userId", 0));
        assertEquals(2, chat.getIntExtra("sex", 0));
        assertEquals("小红", chat.getStringExtra("userName"));
        assertEquals("", chat.getStringExtra("urls"));

        // The action bar's custom button opens that user's dynamics with id and name.
        a.getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
        Intent dynamics = shadowOf(a).getNextStartedActivity();
        assertEquals(OtherDynamicActivity.class.getName(), dynamics.getComponent().getClassName());
        assertEquals(ta.userid, dynamics.getIntExtra("userId", 0));
        assertEquals("小红", dynamics.getStringExtra("userName"));
    }

    @Test
    public void missingUserShowsErrorWithoutButtons() {
        // Id 999 was never registered, so loading fails.
        UserDetailActivity a = open(999, "ta");
        View error = a.findViewById(R.id.layout_error_view);
        TestEnv.waitFor("error view", error::isShown);
        assertFalse(a.findViewById(R.id.layout_btn).isShown());
        // Only the refresh button is offered on the error view.
        assertTrue(a.findViewById(R.id.btn_refresh).isShown());
    }
}
