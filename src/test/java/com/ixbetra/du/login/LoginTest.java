/*
 * Checks the login screen against the test server. Empty and wrong passwords are refused with
 * toasts. A correct password stores the credentials, reports the device position and opens the
 * main screen, and pressing back on login terminates the app. A second test walks the
 * find-password screen with an unknown email and then a known one.
 */
package com.ixbetra.du.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestDuApplication;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.pinyin.PrefsStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in, and find password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final TestEnv env = new TestEnv();
    private User user;

    @Before
    public void setUp() throws Exception {
        // This is the account both tests use; TestEnv.PASSWORD is its password.
        user = TestEnv.join("li@du.cn", "小李", 1, "1970-01-01");
    }

    private static void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void toasted(String text) {
        // The toast follows a background request, so this waits for it instead of asserting at
        // once.
        TestEnv.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInReportsPositionAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // no stored position: the device's position comes through relocate
        TestEnv.setPosition(31.23, 121.47);
        PrefsStore.getInstance().setLocation(0, 0);
        // Only the email is typed, so the empty password gives the empty-field toast.
        type(login, R.id.et_email, "li@du.cn");
        login.findViewById(R.id.btn_login).performClick();
        toasted("账号或密码不能为空");

        type(login, R.id.et_password, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        toasted("密码错误");
        // A refused login leaves the screen open.
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, TestEnv.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // peek leaves the intent in place so the next line can take it and check it.
        TestEnv.waitFor("main", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // PrefsStore keeps the signed-in user and the credentials as they were typed.
        assertEquals(user.userid, PrefsStore.getInstance().getUser().userid);
        assertEquals("li@du.cn", PrefsStore.getInstance().getEmail());
        assertEquals(TestEnv.PASSWORD, PrefsStore.getInstance().getPassword());
        // the position was reported: the account is found near it
        assertEquals(user.userid, ApiClient.getInstance()
                .searchNearby(31.23, 121.47, 0, 0, 0, 0, 0, 0, 1, 10).get(0).obj.userid);

        // terminations is a counter kept by the test application, and back on the login screen
        // must raise it by exactly one.
        int terminations = TestDuApplication.terminations;
        login.onBackPressed();
        assertEquals(terminations + 1, TestDuApplication.terminations);
    }

    @Test
    public void findPasswordToastsTheMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The find-password button starts another activity, which is built from the recorded
        // intent.
        login.findViewById(R.id.btn_find_password).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, next).setup().get();
        EditText email = (EditText) find.findViewById(R.id.et_email);

        email.setText("nobody@du.cn");
        find.findViewById(R.id.btn_commit).performClick();
        toasted("该邮箱未注册");
        // An unknown email clears the field and keeps the screen open.
        assertEquals("", email.getText().toString());
        assertFalse(find.isFinishing());

        email.setText("li@du.cn");
        find.findViewById(R.id.btn_commit).performClick();
        toasted("新密码已发送到邮箱");
        assertTrue(find.isFinishing());
        // The server's store holds a mail to the known address.
        assertNotNull(env.api.store().mailTo("li@du.cn"));
    }
}
