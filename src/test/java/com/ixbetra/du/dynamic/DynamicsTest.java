/*
 * Tests the dynamics feed and the own-dynamics list against the server state kept by the TestEnv
 * rule. Data is set up through ApiClient, the user is signed in, and screens are reached as a user
 * would: the found tab of MainActivity or the profile's action bar, each next screen built from
 * the intent the previous one started. Lists load asynchronously, so list waits until the adapter
 * holds the expected rows, and row looks a dynamic up by its text rather than by position. Praise,
 * reply, delete by long press and paging after a failed request are then checked on the screen and
 * against the server.
 */
package com.ixbetra.du.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.Dynamic;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.self.info.PersonalDataActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The feed (all / friends, praise, reply) and my dynamics (own list, delete by long press). */
@RunWith(RobolectricTestRunner.class)
public class DynamicsTest {

    private final ApiClient api = ApiClient.getInstance();
    @Rule
    public final TestEnv env = new TestEnv();

    /**
     * Takes the intent the activity just started, checks its target class and builds that activity
     * through resume.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView list(Fragment f, int rows) {
        ListView lv = ((PullToRefreshListView) f.getView().findViewById(R.id.lv_self_dynamic)).getRefreshableView();
        // With 3 dynamics the adapter holds 6 items, so the wait ends only when every row has
        // loaded.
        TestEnv.waitFor(rows + " rows", () -> lv.getAdapter().getCount() == rows + 3); // + header, footers
        return lv;
    }

    /** The list row (position 1 is the first item) showing the dynamic with this text. */
    private static View row(ListView lv, String text) {
        // Positions 1 to count minus 3 are the dynamics; with 6 items i runs from 1 to 3.
        for (int i = 1; i < lv.getAdapter().getCount() - 2; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (text.equals(((TextView) row.findViewById(R.id.tv_msg)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsPraisesAndReplies() {
        // A nickname with '+' and a reply with '+' must show as typed.
        User me = TestEnv.join("me@du.cn", "Tom+Ann", 1, "1980-01-01");
        User friend = TestEnv.join("ta@du.cn", "ta", 2, "1982-01-01");
        User other = TestEnv.join("lu@du.cn", "lu", 2, "1983-01-01");
        api.addFollow(me.userid, friend.userid);
        api.publishFeed(other.userid, "hi all", "", "");
        api.publishFeed(friend.userid, "hi friends", "", "");
        api.publishFeed(me.userid, "mine", "", "");
        // The all list is newest first: mine, hi friends, hi all, so index 1 is the friend's
        // dynamic.
        Dynamic friends = api.getAllDynamics(other.userid, 1, 10).get(1);
        // An empty reply is a praise, so this dynamic starts with one praiser, the user lu.
        api.replyFeed(friends.feedsId, other.userid, friend.userid, ""); // praised, no avatar
        TestEnv.signIn(me, "me@du.cn");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        TestEnv.waitFor("found tab", () -> main.getSupportFragmentManager().findFragmentByTag("found") != null);
        main.getSupportFragmentManager().findFragmentByTag("found").getView()
                .findViewById(R.id.layout_dynamic).performClick();
        DynamicsActivity feed = next(main, DynamicsActivity.class);
        ViewPager pager = (ViewPager) feed.findViewById(R.id.pager);
        DynamicsFragment.DynamicsPagerAdapter pages = (DynamicsFragment.DynamicsPagerAdapter) pager.getAdapter();
        assertEquals("好友动态", pages.getPageTitle(1));
        Fragment all = pages.getItem(0);
        assertTrue(all instanceof UserDynamicListFragment);
        ListView allList = list(all, 3);
        ListView friendList = list(pages.getItem(1), 1);
        assertEquals("ta", text(row(friendList, "hi friends"), R.id.tv_username));
        assertEquals("lu", text(row(allList, "hi all"), R.id.tv_username));

        // Praise: the count and avatars count both praisers, both without avatars.
        row(allList, "hi friends").findViewById(R.id.btn_praise).performClick();
        TestEnv.waitFor("praise", () -> text(row(allList, "hi friends"), R.id.tv_praise_count).equals("2"));
        View praised = row(allList, "hi friends");
        assertEquals(2, ((LinearLayout) praised.findViewById(R.id.layout_user_avatar)).getChildCount());
        ImageButton praise = (ImageButton) praised.findViewById(R.id.btn_praise);
        // A praised dynamic shows the selected praise drawable.
        assertEquals(R.drawable.btn_praise_selected, shadowOf(praise.getDrawable()).getCreatedFromResId());
        ShadowToast.reset();
        praise.performClick(); // already praised: nothing is sent
        // Half a second is waited out to give a wrongly sent praise time to show a toast or change
        // the server.
        long until = System.currentTimeMillis() + 500;
        TestEnv.waitFor("a moment", () -> System.currentTimeMillis() > until);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(2, api.getAllDynamics(me.userid, 1, 10).get(1).replys.size());

        // Reply: the reply box, then the line "nick: text".
        row(allList, "hi all").findViewById(R.id.btn_reply).performClick();
        View box = all.getView().findViewById(R.id.rlayout_reply);
        assertEquals(View.VISIBLE, box.getVisibility());
        ((TextView) all.getView().findViewById(R.id.et_reply)).setText("1+1=2");
        all.getView().findViewById(R.id.btn_release).performClick();
        assertEquals(View.GONE, box.getVisibility());
        TestEnv.waitFor("reply", () -> ((LinearLayout) row(allList, "hi all").findViewById(R.id.layout_user_reply)).getChildCount() == 1);
        LinearLayout line = (LinearLayout) ((LinearLayout) row(allList, "hi all").findViewById(R.id.layout_user_reply)).getChildAt(0);
        // A reply line is the replier's nickname with ": " and then the text in a second view;
        // both keep their plus signs.
        assertEquals("Tom+Ann: ", ((TextView) line.getChildAt(0)).getText().toString());
        assertEquals("1+1=2", ((TextView) line.getChildAt(1)).getText().toString());
        // Newest first, index 2 is hi all, whose first reply is the one just sent.
        assertEquals("1+1=2", api.getAllDynamics(me.userid, 1, 10).get(2).replys.get(0).getContent());
    }

    @Test
    public void myDynamicsDeleteByLongPress() {
        User me = TestEnv.join("me@du.cn", "me", 1, "1980-01-01");
        User other = TestEnv.join("ta@du.cn", "ta", 2, "1982-01-01");
        api.publishFeed(me.userid, "first", "", "");
        api.publishFeed(other.userid, "theirs", "", "");
        api.publishFeed(me.userid, "second", "", "");
        TestEnv.signIn(me, "me@du.cn");

        PersonalDataActivity profile = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
        // The profile's action bar button leads to MyDynamicActivity.
        profile.getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
        MyDynamicActivity mine = next(profile, MyDynamicActivity.class);
        Fragment fragment = mine.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only my two dynamics are listed; the other user's one in between is not.
        ListView lv = list(fragment, 2);
        assertEquals("second", text(row(lv, "second"), R.id.tv_msg));

        View first = row(lv, "first");
        // Newest first, second is at position 1 and first at position 2; the listener is called
        // directly with that row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, first, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog deletes first, and the list waits until one row is left.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list(fragment, 1);
        assertEquals("second", text(row(lv, "second"), R.id.tv_msg));
        List<Dynamic> left = api.getSelfDynamics(me.userid, 1, 10);
        assertEquals(1, left.size());
        assertEquals("second", left.get(0).getContent());
    }

    @Test
    public void failedMoreLoadsTheSamePageAgain() {
        User me = TestEnv.join("me@du.cn", "me", 1, "1980-01-01");
        // Eleven dynamics are one more than the first page, which shows ten.
        for (int i = 1; i <= 11; i++) {
            api.publishFeed(me.userid, "d" + i, "", "");
        }
        TestEnv.signIn(me, "me@du.cn");
        MyDynamicActivity mine = Robolectric.buildActivity(MyDynamicActivity.class).setup().get();
        Fragment fragment = mine.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // After the header and ten rows, position 11 is the footer that loads the next page when
        // clicked.
        ListView lv = list(fragment, 10);
        String port = System.getProperty("http.proxyPort");
        // Port 1 takes requests away from the backend, so every request fails until the port is
        // restored.
        System.setProperty("http.proxyPort", "1"); // the network fails
        lv.performItemClick(null, 11, 11);
        TestEnv.waitFor("failure", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        // a failed pull-to-refresh ends its spinner
        PullToRefreshListView refresh = (PullToRefreshListView) fragment.getView().findViewById(R.id.lv_self_dynamic);
        // A pull-to-refresh while the network fails must start its spinner and stop it once the
        // request fails.
        TestEnv.pull(refresh);
        assertTrue(refresh.isRefreshing());
        TestEnv.waitFor("refresh ends", () -> !refresh.isRefreshing());
        // With the port back, the failed page can be loaded again.
        System.setProperty("http.proxyPort", port);
        lv.performItemClick(null, 11, 11);
        lv.performItemClick(null, 11, 11); // a second quick tap adds no page
        // The retried page adds exactly the eleventh dynamic, not a second copy from the double
        // tap.
        list(fragment, 11);
        row(lv, "d1"); // the 11th, oldest dynamic
    }
}
