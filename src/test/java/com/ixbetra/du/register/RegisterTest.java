/*
 * Drives registration from the login screen to the main tabs as one Robolectric user journey
 * against the test server held by the TestEnv rule. The static helpers chain the screens: each
 * catches the activity the previous screen started, checks its class and builds it with that same
 * intent. Along the way it re-creates the avatar screen while the camera is open, and leaves the
 * account screen while an email check is still running. It also re-enters a changed password and
 * cancels the loading dialog. The final assertions check what ends up in PrefsStore and on the
 * server.
 */
package com.ixbetra.du.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;

import com.ixbetra.du.BaseFragmentActivity;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.login.LoginActivity;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.widget.DatePickerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

/** Register: nickname, avatar/sex/birthday, email+password, family, then the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Rule
    public final TestEnv env = new TestEnv();

    private static Intent started(Activity from, Class<?> type) {
        // Polls because the start may come from a background result; peek leaves the recorded
        // intent in place, so the wait itself consumes nothing.
        TestEnv.waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so each call to started takes exactly one
        // start and a later call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // setup drives the new activity through create, start and resume, so its views and
        // fragments exist when this returns.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Waits until no background task runs and their results are delivered. */
    private static void quiet() {
        // The cast exposes getActiveCount; the wait holds only while a task is running, and
        // results posted to the main thread still need the looper step below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestEnv.waitFor("quiet", () -> pool.getActiveCount() == 0);
        // Runs what the finished tasks posted to the main looper, such as onPostExecute, so their
        // effects are visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static void clickNext(BaseFragmentActivity a) {
        // The Next button sits in the action bar's custom view, not in the content layout, so it
        // is looked up there.
        a.getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
    }

    private static void typeAccount(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.actv_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
    }

    @Test
    public void registerLogsInAndOpensMain() throws Exception {
        // An existing account with this email makes the first address tried on the account screen
        // a taken one.
        TestEnv.join("taken@du.cn", "老王", 1, "1960-05-05");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button starts the nickname screen, which next then catches and builds.
        login.findViewById(R.id.btn_register).performClick();
        UserNameActivity name = next(login, UserNameActivity.class);
        ((EditText) name.findViewById(R.id.et_nickname)).setText(" 小芳 ");
        // The nickname is typed with spaces around it; the assertion on the stored user later
        // expects them gone.
        clickNext(name);

        ActivityController<UserRegInfoActivity> infoScreen = Robolectric.buildActivity(UserRegInfoActivity.class,
                started(name, UserRegInfoActivity.class)).setup();
        // The controller is kept so the same screen can be re-created while the camera is open.
        UserRegInfoActivity info = infoScreen.get();
        // a camera photo still goes to the crop when the screen is re-created meanwhile
        info.getApplicationInfo().targetSdkVersion = 30; // a file Uri goes out as it is (see ReleaseDynamicTest)
        info.findViewById(R.id.iv_avatar).performClick();
        // Item 1 of the avatar dialog is the one that starts a capture with an EXTRA_OUTPUT file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        // One byte at the camera's output path stands in for a taken photo; the result below
        // carries no data, so the screen has to find the file through that path.
        Files.write(Paths.get(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), new byte[] {1});
        // recreate hands back a new activity instance, and the result is delivered to it, so the
        // output path must survive the re-creation.
        info = infoScreen.recreate().get();
        shadowOf(info).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // A camera result leads on to the system crop action, not straight to an upload.
        assertEquals("com.android.camera.action.CROP", shadowOf(info).getNextStartedActivityForResult().intent.getAction());
        // Clears the crop start so the next started call on this screen sees the account screen,
        // not the crop.
        shadowOf(info).clearNextStartedActivities();
        Intent crop = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // The crop result is given straight to the fragment in content_frame, with a 20x20 bitmap
        // under the data extra.
        info.getSupportFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(3, Activity.RESULT_OK, crop);
        info.findViewById(R.id.tv_sex_female).performClick();
        info.findViewById(R.id.layout_birthday).performClick();
        // The birthday dialog's view is the DatePickerView, whose first child is the DatePicker.
        DatePickerView picker = (DatePickerView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((DatePicker) picker.getChildAt(0)).updateDate(1965, 2, 8);
        // DatePicker months count from 0, so month 2 here is March; clicking the second child
        // confirms the date, and the account screen is started after that.
        picker.getChildAt(1).performClick();

        // the user leaves while the email is checked; back again, the same email is checked anew
        Intent accountIntent = started(info, AccountActivity.class);
        // The controller is kept so this first account screen can be torn down while its email
        // check is still running.
        ActivityController<AccountActivity> left = Robolectric.buildActivity(AccountActivity.class, accountIntent).setup();
        typeAccount(left.get(), "taken@du.cn", "abc123");
        clickNext(left.get());
        // Destroys the screen mid-check; whatever that check returns must not reach the second
        // screen built from the same intent.
        left.pause().stop().destroy();
        // A fresh screen from the same intent stands for the user coming back; it must check the
        // taken email again instead of reusing the abandoned check.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, accountIntent).setup().get();
        typeAccount(account, "taken@du.cn", "abc123");
        clickNext(account);
        TestEnv.waitFor("refusal", () -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal nothing is started, so the user stays on the account screen.
        assertNull(shadowOf(account).peekNextStartedActivity());
        typeAccount(account, "fang@du.cn", "abc123");
        clickNext(account);
        // Consumes the family screen's start but keeps using the account screen, as if the user
        // came back to it.
        started(account, FamilyInfoActivity.class);
        // back on this screen, the password is typed again: the account must get the new one
        typeAccount(account, "fang@du.cn", "xyz789");
        // This click starts a second family screen, which next builds; that is the one the rest of
        // the test uses.
        clickNext(account);
        FamilyInfoActivity family = next(account, FamilyInfoActivity.class);

        family.findViewById(R.id.tv_widowed).performClick();
        family.findViewById(R.id.tv_has_no).performClick();
        // Next on the family screen shows a loading dialog while the registration chain runs.
        clickNext(family);
        // the user cancels the loading dialog: the chain stops before anything is registered
        ShadowDialog.getLatestDialog().cancel();
        // Waits for the cancelled chain's tasks and posted results to settle before the store is
        // checked, so a late registration would be seen.
        quiet();
        assertFalse(env.api.store().exists("fang@du.cn"));

        // no stored position: the device's position comes through relocate
        TestEnv.setPosition(39.9, 116.4);
        PrefsStore.getInstance().setLocation(0, 0);
        clickNext(family);
        started(family, MainActivity.class);
        // Lets the registration and login work finish before the checks on LoginActivity and
        // PrefsStore.
        quiet();
        // LoginActivity, still below, must not log in and report a second time (no second MainActivity)
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals("fang@du.cn", PrefsStore.getInstance().getEmail());
        // The stored password is the one typed second, not the first one used when the family
        // screen was reached.
        assertEquals("xyz789", PrefsStore.getInstance().getPassword());
        // The spaces typed around the nickname are gone in the stored user.
        assertEquals("小芳", PrefsStore.getInstance().getUser().getNickname());
        // A login with the second password succeeding shows the server account got it too.
        assertEquals(200, ApiClient.getInstance().login("fang@du.cn", "xyz789", true).code);
        // Looks up user id 2, which the assertions expect to be the account just made.
        User made = ApiClient.getInstance().getUserDetail(2);
        // The date picked as 1965, month 2, day 8 comes back as 1965-03-08 because of the
        // zero-based month; sex 2 follows the female tap and marriageStatus 2 the widowed tap, and
        // the icon URL shows the cropped avatar was uploaded.
        assertEquals("2 1965-03-08 2 true", made.sex + " " + made.birthday + " " + made.marriageStatus
                + " " + made.iconurl.contains("/marriage/images/"));
    }
}
