/*
 * Drives the follow and fans screens end to end under Robolectric. A signed-in user follows five
 * accounts and is followed by two. The test opens the main screen's "self" tab, taps its follow
 * entry and builds the container activity from the started intent. Both lists are read through
 * their wrapped adapters once the background loads finish. The filter box and the long-press
 * unfollow are then checked against both the rows and the server's store.
 */
package com.ixbetra.du.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Follows and fans sorted by pinyin letter, filtered, unfollowed by long press. */
@RunWith(RobolectricTestRunner.class)
public class FollowFansTest {

    /**
     * TestEnv sets up the environment for each test, and env.api gives access to the store that is
     * checked at the end.
     */
    @Rule
    public final TestEnv env = new TestEnv();

    /**
     * Each nick gets its own email, so every call makes a separate account; sex 2 and the birth
     * date are fixed.
     */
    private static int user(String nick) {
        return TestEnv.join(nick + "@du.cn", nick, 2, "1990-05-01").userid;
    }

    /**
     * The fragment in content_frame hosts the tab pages as child fragments, and the first of the
     * given type gives the page. A missing one fails the test with the type in the message.
     */
    private static View page(FragmentActivity a, Class<?> type) {
        Fragment host = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type);
    }

    private static ListView list(View page) {
        // lv_follow is a pull-to-refresh wrapper, so the inner ListView is taken from it.
        return ((PullToRefreshListView) page.findViewById(R.id.lv_follow)).getRefreshableView();
    }

    private static List<String> names(ListView list) {
        // The adapter is unwrapped so header and footer views are not counted. Each row is drawn
        // fresh with a null convert view and its tv_name is read, giving the names in display
        // order.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void sortedListsFilterAndUnfollow() {
        User me = TestEnv.join("me@du.cn", "我", 1, "1990-05-01");
        TestEnv.signIn(me, "me@du.cn");
        ApiClient api = ApiClient.getInstance();
        int lisi = 0;
        // The assignment inside the call leaves lisi holding the id of the last nick, the one
        // unfollowed at the end.
        for (String nick : new String[] {"张三", "123", "Bob", "456", "李四"}) {
            api.addFollow(me.userid, lisi = user(nick));
        }
        // These two follow me, so they appear only on the fans tab.
        api.addFollow(user("赵六"), me.userid);
        api.addFollow(user("Amy"), me.userid);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("self");
        // Idling runs the posted tab change so the "self" fragment and its view exist before the
        // lookup.
        ShadowLooper.idleMainLooper();
        main.getSupportFragmentManager().findFragmentByTag("self").getView()
                .findViewById(R.id.layout_follow).performClick();
        // The click only records the intent; building the activity from it is what opens the
        // follow screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        FragmentActivity a = (FragmentActivity) Robolectric.buildActivity(FollowFansContainerActivity.class, next).setup().get();
        // the tabs take the library's tab style: centred, the selected one marked, labels in dark text
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(Gravity.CENTER, ((TextView) tabs.getChildAt(0)).getGravity());
        assertTrue(tabs.getChildAt(0).isSelected() && tabs.getChildAt(0).getBackground() != null);
        for (int i = 0; i < 2; i++) {
            assertEquals(a.getResources().getColor(R.color.text_dark), ((TextView) tabs.getChildAt(i)).getCurrentTextColor());
        }
        View followPage = page(a, FollowingListFragment.class);
        ListView follows = list(followPage);
        ListView fans = list(page(a, FansListFragment.class));
        // Names sort by the first letter of their spelling (b, l, z), and names starting with
        // digits come after all letters.
        List<String> sorted = Arrays.asList("Bob", "李四", "张三", "123", "456");
        // Rows arrive from background loads, so the test waits for both counts before comparing.
        TestEnv.waitFor("lists", () -> names(follows).size() == 5 && names(fans).size() == 2);
        assertEquals(sorted, names(follows));
        assertEquals(Arrays.asList("Amy", "赵六"), names(fans));

        // the filter box: spelling starts with, name contains; cleared, the list is as before
        EditText filter = (EditText) followPage.findViewById(R.id.filter_edit);
        // "li" matches the start of the spelling of 李四, and no other name.
        filter.setText("li");
        assertEquals(Arrays.asList("李四"), names(follows));
        filter.setText("三");
        assertEquals(Arrays.asList("张三"), names(follows));
        filter.setText("");
        assertEquals(sorted, names(follows));

        // a long press on a fan offers nothing; on a follow it offers to unfollow
        fans.getOnItemLongClickListener().onItemLongClick(fans, null, 1, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Position 2 is the second row, 李四, because the pull-to-refresh header takes position 0;
        // the expected list below lacks exactly that name.
        follows.getOnItemLongClickListener().onItemLongClick(follows, null, 2, 0);
        // Confirming the dialog starts the unfollow, and the row goes once the server answers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor("unfollowed", () -> names(follows).size() == 4);
        assertEquals(Arrays.asList("Bob", "张三", "123", "456"), names(follows));
        // The server's store confirms that the follow itself was removed, not only the row.
        assertFalse(env.api.store().isFollowing(me.userid, lisi));
    }
}
