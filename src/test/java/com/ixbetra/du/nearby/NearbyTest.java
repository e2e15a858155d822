/*
 * Exercises the nearby tab against users placed at known distances north of one point. The first
 * page of ten is sorted nearest first. The footer row pages on, after a failed try and ignoring a
 * quick second tap, until an empty page, and pull-to-refresh restarts from page 1. The test then
 * drives FilterActivity and hands its result back to the main screen by hand. It checks the
 * filtered list, the filter stored per user and the values restored on reopening. Rows are read
 * through the wrapped adapter, and views in dialogs are found by walking the view tree.
 */
package com.ixbetra.du.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.FilterRecord;
import com.ixbetra.du.db.FilterRecordDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The nearby tab lists the nearest first, pages, refreshes, and reloads with a kept filter. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    private static final double LAT = 31.2, LON = 121.4;
    @Rule
    public final TestEnv env = new TestEnv();

    /** A user born 1990 who reported a position km kilometres north of LAT/LON. */
    private static User located(String nick, int sex, double km) {
        User u = TestEnv.join(nick + "@du.cn", nick, sex, "1990-05-01");
        // One degree of latitude is about 111.195 km on a 6371 km sphere, so moving km/111.195
        // degrees north puts the user km away. For example, 3 km gives about 0.02698 degrees and
        // is listed as 3.0km.
        ApiClient.getInstance().reportLocation(u.userid, nick, LAT + km / 111.195, LON);
        return u;
    }

    /** "name distance" of each row, as the app's adapter draws it. */
    private static List<String> rows(ListView list) {
        // Unwrapping skips the header and footer rows.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_distance)).getText());
        }
        return rows;
    }

    private static View actionButton(Activity a, int id) {
        // The filter and confirm buttons live in the action bar's custom view, not in the content
        // layout.
        return ((com.actionbarsherlock.app.SherlockFragmentActivity) a).getSupportActionBar()
                .getCustomView().findViewById(id);
    }

    /**
     * Walks depth first in tree order with the root included, so matches come out in layout order.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    /** Opens the age dialog, picks min~max, presses 确定. */
    private static void pickAges(Activity filter, int min, int max) {
        filter.findViewById(R.id.layout_age).performClick();
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<NumberPicker> pickers = find(picker, NumberPicker.class, new ArrayList<>());
        // The first picker in tree order is taken as the minimum and the second as the maximum.
        pickers.get(0).setValue(min);
        pickers.get(1).setValue(max);
        // Every button reading 确定 is pressed, and the dialog's other buttons are left alone.
        for (Button b : find(picker, Button.class, new ArrayList<>())) {
            if (b.getText().toString().equals("确定")) b.performClick();
        }
    }

    @Test
    public void nearestFirstMoreRefreshAndFilter() {
        // My own entry sits at the search point, 0 km away.
        User me = located("me", 1, 0);
        TestEnv.signIn(me, "me@du.cn");
        TestEnv.setPosition(LAT, LON);
        // Eleven users at 11 km down to 1 km are created farthest first, so creation order cannot
        // produce the nearest-first sorting.
        for (int i = 10; i >= 0; i--) located("w" + i, 2, i + 1);
        located("man", 1, 3);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View nearby = main.getSupportFragmentManager().findFragmentByTag("nearby").getView();
        PullToRefreshListView refresh = (PullToRefreshListView) nearby.findViewById(R.id.lv_nearby);
        ListView list = refresh.getRefreshableView();
        // Page 1 holds ten rows, which leaves w10, the farthest, for page 2.
        TestEnv.waitFor("page 1", () -> rows(list).size() == 10);
        assertEquals("w0 1.0km", rows(list).get(0));

        // the footer loads page 2 (a failed try first), then an empty page 3
        TextView footer = (TextView) nearby.findViewById(R.id.tv_loading_more);
        // setProperty returns the previous port, which is put back once the failure is seen; port
        // 1 makes this fetch fail.
        String port = System.setProperty("http.proxyPort", "1");
        // The footer is the adapter's last position, with headers and footers counted.
        list.performItemClick(footer, list.getAdapter().getCount() - 1, 0);
        TestEnv.waitFor("failure", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("http.proxyPort", port);
        list.performItemClick(footer, list.getAdapter().getCount() - 1, 0);
        list.performItemClick(footer, list.getAdapter().getCount() - 1, 0); // a second quick tap adds no page
        TestEnv.waitFor("page 2", () -> rows(list).size() == 11);
        assertEquals("w10 11.0km", rows(list).get(10));
        list.performItemClick(footer, list.getAdapter().getCount() - 1, 0);
        // An empty page 3 leaves the rows as they are and sets the footer to the no-more message.
        TestEnv.waitFor("page 3", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("没有更多数据了", footer.getText().toString());

        // pull-to-refresh replaces the rows with page 1, now led by a newcomer
        located("new", 2, 0.5);
        TestEnv.pull(refresh);
        // At 0.5 km the newcomer comes ahead of w0 at 1 km.
        TestEnv.waitFor("refresh", () -> rows(list).get(0).equals("new 0.5km"));
        assertEquals(10, rows(list).size());
        // Refresh also resets the footer so that more pages can be loaded.
        assertEquals("点击加载更多", footer.getText().toString());
        // Position 1 is the first data row, after the pull-to-refresh header.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("new", detail.getStringExtra("userName"));

        // filter: men, 20~40 (an inverted range is refused), no children
        actionButton(main, R.id.btn_filter).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        Activity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
        filter.findViewById(R.id.tv_male).performClick();
        // A minimum above the maximum is refused with a toast, and the label keeps its earlier
        // range.
        pickAges(filter, 40, 30);
        assertEquals("年龄范围选择无效", ShadowToast.getTextOfLatestToast());
        TextView age = (TextView) filter.findViewById(R.id.tv_age);
        assertEquals("30~45", age.getText().toString());
        pickAges(filter, 20, 40);
        assertEquals("20~40", age.getText().toString());
        filter.findViewById(R.id.cs_children_info).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        actionButton(filter, R.id.button).performClick();
        assertTrue(filter.isFinishing());
        // Robolectric does not deliver the result itself. The filter's result code and intent are
        // passed to the main screen by hand, and it reloads the list.
        shadowOf(main).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        TestEnv.waitFor("filtered", () -> rows(list).size() == 1);
        assertEquals("man 3.0km", rows(list).get(0)); // my own entry is dropped
        // The filter is stored per user, and the reopened filter screen reads it back below.
        FilterRecord kept = new FilterRecordDao(main).findByUserId(me.userid);
        assertEquals(1, kept.sex);
        assertEquals(20, kept.minAge);
        assertEquals(40, kept.maxAge);
        assertEquals(1, kept.childrenInfo);

        // the kept filter comes back: stored 1 shows the last entry; entry 2 returns 3
        actionButton(main, R.id.btn_filter).performClick();
        filter = Robolectric.buildActivity(FilterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView children = (TextView) filter.findViewById(R.id.cs_children_info);
        assertEquals("没有小孩", children.getText().toString());
        children.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        actionButton(filter, R.id.button).performClick();
        // The result carries the children value under children_info; the -1 default shows up only
        // if the extra is absent.
        assertEquals(3, shadowOf(filter).getResultIntent().getIntExtra("children_info", -1));
    }
}
