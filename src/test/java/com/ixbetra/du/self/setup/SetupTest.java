/*
 * Walks through the settings screen as the signed-in user: logout, password change, blacklist,
 * feedback, about, share and the update check. open clicks a row and builds the activity it
 * started, checking its class first. toasted waits for toasts that arrive after background
 * requests, and confirm presses a dialog's positive button and runs what that posted. The test
 * server's version is changed in between so both update answers are seen.
 */
package com.ixbetra.du.self.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbetra.du.BaseFragmentActivity;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.login.LoginActivity;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.service.DuService;
import com.obdario.msg.client.android.CIMConnectorService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings: log out, change password, and the other rows. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Rule
    public final TestEnv env = new TestEnv();
    /**
     * The signed-in user, whose email and id the logout, password and blacklist checks use.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        me = TestEnv.join("me@du.cn", "阿明", 1, "1960-01-01");
        TestEnv.signIn(me, "me@du.cn");
    }

    /**
     * Consumes the row's start, so each open reads only the activity that row started.
     */
    private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void toasted(String text) {
        // Polls because these toasts arrive after server replies, not on the click itself.
        TestEnv.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void confirm() {
        // Pressing the positive button may post work to the main thread, which the idle step then
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logoutFromSelfTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("self");
        // The self tab's views come from work posted when the tab switches, so the looper runs
        // before the settings row is clicked.
        ShadowLooper.idleMainLooper();
        SetupActivity setup = open(main, R.id.layout_setup, SetupActivity.class);

        setup.findViewById(R.id.btn_logout).performClick();
        confirm();
        // Logging out starts the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // Both the main tabs and the settings screen are closed, so returning from the login
        // screen cannot reach them.
        assertTrue(main.isFinishing() && setup.isFinishing());
        // Logging out clears the user from both stores but keeps the email.
        assertNull(PrefsStore.getInstance().getUser());
        assertNull(UserSession.getInstance().getUser());
        // The email stays so the login screen can offer it again.
        assertEquals("me@du.cn", PrefsStore.getInstance().getEmail());
        // The services are stopped in this order: the message connector first, then DuService.
        assertEquals(CIMConnectorService.class.getName(), shadowOf(setup).getNextStoppedService().getComponent().getClassName());
        assertEquals(DuService.class.getName(), shadowOf(setup).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void changePasswordKeepsTheNewOne() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ModifyPasswordActivity modify = open(setup, R.id.rlayout_pwd, ModifyPasswordActivity.class);
        EditText old = (EditText) modify.findViewById(R.id.et_old_password);
        EditText fresh = (EditText) modify.findViewById(R.id.et_new_password);
        EditText again = (EditText) modify.findViewById(R.id.et_confirm_new_password);
        // An old password and two different new ones are entered first.
        old.setText("wrong1");
        fresh.setText("newpass1");
        again.setText("newpass2");
        modify.findViewById(R.id.btn_modify).performClick();
        // The mismatch toast is read at once, so it is caught before any request.
        assertEquals("两次输入的新密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());

        again.setText("newpass1");
        modify.findViewById(R.id.btn_modify).performClick();
        // A wrong old password is refused by the server, shown with a toast.
        toasted("原密码错误");
        // After that refusal all three fields are empty.
        assertEquals("", old.getText().toString() + fresh.getText() + again.getText());

        // TestEnv.PASSWORD is expected to be accepted as the account's current password.
        old.setText(TestEnv.PASSWORD);
        fresh.setText("newpass1");
        again.setText("newpass1");
        modify.findViewById(R.id.btn_modify).performClick();
        toasted("密码修改成功");
        // The password screen closes after a change that worked.
        assertTrue(modify.isFinishing());
        // The server now accepts the new password.
        assertEquals(200, ApiClient.getInstance().login("me@du.cn", "newpass1", true).code);
        // DuService's auto-login uses the saved password
        assertEquals("newpass1", PrefsStore.getInstance().getPassword());
    }

    @Test
    public void blacklistFeedbackAboutShareUpdate() {
        User other = TestEnv.join("ta@du.cn", "阿花", 2, "1962-02-02");
        // Puts the other user on this user's blacklist before the screen loads it.
        ApiClient.getInstance().addBlack(me.userid, other.userid);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The settings screen shows the installed version with its label.
        assertEquals("版本1.0", ((TextView) setup.findViewById(R.id.tv_version)).getText().toString());

        BlacklistActivity blacks = open(setup, R.id.rlayout_blacklist, BlacklistActivity.class);
        ListView list = (ListView) blacks.findViewById(R.id.lv_blacklist);
        // The list fills after the blacklist has loaded, so the wait is for one row.
        TestEnv.waitFor("blacklist", () -> list.getChildCount() == 1);
        assertEquals("阿花", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(0).performLongClick();
        // Long-click and confirm delete the entry, on the server as well as in the list.
        confirm();
        toasted("删除成功");
        assertEquals(0, list.getAdapter().getCount());
        // The server no longer blacklists the other user.
        assertFalse(env.api.store().isBlacked(me.userid, other.userid));

        FeedbackActivity feedback = open(setup, R.id.rlayout_feedback, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("很好用");
        // The send button is in the action bar's custom view.
        feedback.getSupportActionBar().getCustomView().findViewById(R.id.btn_release).performClick();
        // The feedback screen finishes at once after the tap, with no wait.
        assertTrue(feedback.isFinishing());
        // The feedback text built from nickname, email and content is kept in the feedback prefs
        // under the key sent.
        assertEquals("昵称:阿明 邮箱:me@du.cn 内容:很好用", feedback.getSharedPreferences("feedback", 0).getString("sent", ""));

        AboutUsActivity about = open(setup, R.id.rlayout_about_us, AboutUsActivity.class);
        // The about screen shows the version with a different label than the settings row.
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        setup.findViewById(R.id.rlayout_share).performClick();
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The server offers version 2 with a download URL, newer than the installed version 1.
        env.api.setVersion(2, "1.1", "http://www.app.example/du.apk");
        setup.findViewById(R.id.rlayout_update).performClick();
        // The offer comes from a background check, so the wait is for the dialog to be shown.
        TestEnv.waitFor("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirm();
        // Confirming the offer starts an activity for the download URL.
        assertEquals("http://www.app.example/du.apk", shadowOf(setup).getNextStartedActivity().getDataString());
        // The server's version back at 1 matches the installed one, so the check answers with the
        // up-to-date toast.
        env.api.setVersion(1, "1.0", "");
        setup.findViewById(R.id.rlayout_update).performClick();
        toasted("已经是最新版本");
    }
}
