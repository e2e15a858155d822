/*
 * Exercises the signed-in user's own profile screen: showing base data, field editors started for
 * a result, monologue and hobby texts, the photo album and the avatar. Each editor is started from
 * a profile row, caught through the shadow and built as a real activity; done then hands its
 * result back to the profile, as the framework would. The started field carries the last editor
 * intent between editor, done and the checks on its extras. Most checks run twice, on the open
 * screen and on a freshly loaded one, so edits must reach the server and not only the views.
 */
package com.ixbetra.du.self.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.self.dynamic.ImageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;

/** The own profile (tab "self" → personal data): view, field editors, monologue, hobby, album, avatar. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataTest {

    @Rule
    public final TestEnv env = new TestEnv();
    /**
     * The signed-in user object; the album test changes its userid for a while to make a server
     * save fail.
     */
    private User me;
    /**
     * The intent of the last editor started by editor(); done answers to it and the monologue test
     * reads its extras.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        me = TestEnv.join("me@du.cn", "小明", 1, "1990-05-01");
        // Every test runs as this signed-in user, so the profile screen shows this user's data.
        TestEnv.signIn(me, "me@du.cn");
    }

    @Test
    public void editedFieldsShowAndSurviveReload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("self");
        // Switching tabs attaches the tab fragment through posted work; idling makes its rows
        // exist before the click.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.rlayout_personal_data).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalDataActivity.class.getName(), profile.getComponent().getClassName());
        // open waits for the profile to finish loading before any field is read.
        PersonalDataActivity pd = open(profile);
        assertEquals("小明", text(pd, R.id.tv_nickname));
        assertEquals("男", text(pd, R.id.tv_sex));
        // The age is whole years since the birthday, so it drops by one on the days just before
        // the birthday each year.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 5, 1), LocalDate.now()).getYears()), text(pd, R.id.tv_age));
        // Fields never filled in show a placeholder text rather than being empty.
        assertEquals("未填写", text(pd, R.id.tv_tall));

        pd.findViewById(R.id.rlayout_city).performClick();
        // Outside edit mode a row click starts nothing, which the null next start shows.
        assertNull("rows open editors only while editing", shadowOf(pd).getNextStartedActivity());
        // This link switches the base-info rows into edit mode, so the picks below open editors.
        pd.findViewById(R.id.tv_edit_base_info).performClick();
        // The city editor takes two picks, province then city, and the screen shows them joined by
        // a space.
        pick(pd, R.id.rlayout_city, R.id.lv_city, "浙江省", "杭州市");
        pick(pd, R.id.rlayout_hometown, R.id.lv_city, "上海市");
        pick(pd, R.id.rlayout_tall, R.id.lv_height, "170cm");
        pick(pd, R.id.rlayout_education, R.id.lv_education, "本科");
        pick(pd, R.id.rlayout_smoke, R.id.lv_smoke, "社交时偶尔吸");
        // Year, month and day are picked as list texts and shown zero-padded, as 2015-03-07.
        pick(pd, R.id.rlayout_marriage_time, R.id.lv_variation_time, "2015", "3", "7");

        int[] views = {R.id.tv_city, R.id.tv_hometown, R.id.tv_tall, R.id.tv_education, R.id.tv_smoke, R.id.tv_marriage_time};
        String[] shown = {"浙江省 杭州市", "上海市", "170cm", "本科", "社交时偶尔吸", "2015-03-07"};
        // open(null) loads a new screen from the server, so each value must have been saved, not
        // only shown.
        for (PersonalDataActivity screen : new PersonalDataActivity[] {pd, open(null)}) {
            for (int i = 0; i < views.length; i++) {
                assertEquals(shown[i], text(screen, views[i]));
            }
        }

        // the partner rows keep their own values and leave the user's city and height alone
        pd.findViewById(R.id.tv_edit_mate_conditions).performClick();
        // The partner age editor reuses the height list, so 175cm is picked from the same list as
        // the user's height.
        pick(pd, R.id.rlayout_other_age, R.id.lv_height, "175cm");
        pick(pd, R.id.rlayout_other_family, R.id.lv_city, "广东省", "广州市");
        pick(pd, R.id.rlayout_other_city, R.id.lv_city, "北京市");
        // Reads the user from the server to check the partner picks went to their own fields.
        User saved = ApiClient.getInstance().getUserDetail(me.userid);
        // The expected text holds the user's height as the bare number 170 and the single pick for
        // the partner city as both province and city.
        assertEquals("浙江省 杭州市 170 | 175 | 广东省 广州市 | 北京市 北京市", saved.province + " " + saved.city + " "
                + saved.height + " | " + saved.otherAge + " | " + saved.otherFamily + " | " + saved.otherCity);
    }

    /**
     * Issue 9: the hobby has its own field; both texts come back to the screen and, unchanged
     * ('+' included), to their editors.
     */
    @Test
    public void monologueAndHobbyKeptApart() throws Exception {
        PersonalDataActivity pd = open(null);
        Activity editor = editor(pd, R.id.tv_edit_inner_soliloquy);
        // A text of only spaces is refused with a toast, and the editor stays open.
        save(editor, R.id.et_inner_soliloquy, "  ");
        assertEquals("请输入您的内心独白", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // A failed save must leave the editor open with its text, so the same text can be saved
        // once the network is back.
        saveAfterFailure(editor, R.id.et_inner_soliloquy, "我爱 C++");
        // Passes the editor's result to the profile so the profile shows the new text without a
        // reload.
        done(pd, editor);
        editor = editor(pd, R.id.tv_edit_hobby);
        saveAfterFailure(editor, R.id.et_hobby, "爬山");
        done(pd, editor);

        for (PersonalDataActivity screen : new PersonalDataActivity[] {pd, open(null)}) {
            // The screen wraps the saved text in quotation marks.
            assertEquals("“我爱 C++”", text(screen, R.id.tv_inner_soliloquy_text));
            assertEquals("“爬山”", text(screen, R.id.tv_hobby_text));
            // Re-opening the editor replaces started, so the extras read below belong to the
            // editor just opened.
            editor(screen, R.id.tv_edit_inner_soliloquy);
            // The extra hands the editor the exact saved text, '+' and spaces included.
            assertEquals("我爱 C++", started.getStringExtra("inner_soliloquy"));
            editor(screen, R.id.tv_edit_hobby);
            assertEquals("爬山", started.getStringExtra("hobby"));
        }
    }

    @Test
    public void albumAddViewDelete() throws Exception {
        // open(null) loads the profile with the user's stored album.
        PersonalDataActivity pd = open(null);
        LinearLayout album = (LinearLayout) pd.findViewById(R.id.layout_album);
        // With no photos the album holds just one tile, which the first pass taps to add.
        assertEquals(1, album.getChildCount());
        // Each pass adds one photo through the last tile; pass 2 first tries an upload that must
        // leave nothing behind.
        for (int n = 1; n <= 2; n++) {
            if (n == 2) { // an upload whose album save fails leaves nothing behind
                int id = me.userid;
                me.userid = -1; // the session user, now unknown to the server
                // At pass 2 the album has two tiles, and child 1 is the last one, the add tile.
                album.getChildAt(1).performClick();
                choose(pd, new Intent().setData(Uri.fromFile(image("lost.jpg"))));
                // Waits for the failure toast so that the next upload starts only once this one
                // has failed.
                TestEnv.waitFor("save fails", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
                // The real id is restored before the next upload, which has to succeed.
                me.userid = id;
            }
            // The last tile adds: child 0 on pass 1, child 1 on pass 2.
            album.getChildAt(n - 1).performClick();
            choose(pd, new Intent().setData(Uri.fromFile(image("picked" + n + ".jpg"))));
            // A final copy of the count is needed for the lambda; the tile count after a good
            // upload is the photos plus the add tile, 2 then 3.
            int tiles = n + 1;
            TestEnv.waitFor("photo " + n, () -> album.getChildCount() == tiles);
        }
        // Taps the second photo, which starts the image viewer at position 1.
        album.getChildAt(1).performClick();
        // The viewer receives every album URL joined by '|', so two parts mean two photos on the
        // screen.
        String[] local = viewed(pd, 1).split("\\|");
        assertEquals(2, local.length);
        // The server's imgurl must also list two photos, so the failed upload left no entry.
        String[] saved = ApiClient.getInstance().getUserDetail(me.userid).imgurl.split("\\|");
        assertEquals(2, saved.length);

        // A long click on the first photo returns true because it is handled and opens a delete
        // confirmation.
        assertTrue(album.getChildAt(0).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete two tiles remain: the former second photo and the add tile.
        TestEnv.waitFor("delete", () -> album.getChildCount() == 2);
        album.getChildAt(0).performClick();
        // The remaining photo now sits at position 0 and is the same URL the viewer showed as the
        // second before.
        assertEquals(local[1], viewed(pd, 0));

        PersonalDataActivity again = open(null);
        LinearLayout reloaded = (LinearLayout) again.findViewById(R.id.layout_album);
        assertEquals(2, reloaded.getChildCount());
        reloaded.getChildAt(0).performClick();
        // After a reload the remaining photo is the one the server listed second before the
        // delete.
        assertEquals(saved[1], viewed(again, 0));
    }

    @Test
    public void avatarCroppedUploadedAndSaved() throws Exception {
        // The controller is kept so the screen can be re-created while the camera shows.
        ActivityController<PersonalDataActivity> screen = Robolectric.buildActivity(PersonalDataActivity.class).setup();
        PersonalDataActivity pd = screen.get();
        pd.getApplicationInfo().targetSdkVersion = 30; // a file Uri goes out as it is (see ReleaseDynamicTest)
        pd.findViewById(R.id.iv_avatar).performClick();
        // Item 1 of the avatar dialog starts the camera with an output file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult camera = shadowOf(pd).getNextStartedActivityForResult();
        // A real JPEG at the camera's output path stands in for the taken photo.
        Files.copy(image("face.jpg").toPath(), Paths.get(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        pd = screen.recreate().get(); // while the camera shows, as after a rotation
        // The camera result has no data, so the re-created screen must take the photo from the
        // output path it kept.
        shadowOf(pd).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(pd).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap cropped = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        // The crop answers with an 80x80 bitmap under the data extra; this is what gets uploaded
        // and shown.
        shadowOf(pd).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The success toast comes after both the upload and the save of the new icon URL.
        TestEnv.waitFor("avatar saved", () -> "更新头像成功".equals(ShadowToast.getTextOfLatestToast()));

        // The session user must carry the new URL too, not only the server.
        String url = UserSession.getInstance().getUserOrDefault().iconurl;
        assertTrue(url, url.matches("http://www\\.upload\\.example/marriage/images/\\w+"));
        assertEquals(url, ApiClient.getInstance().getUserDetail(me.userid).iconurl);
        ImageView avatar = (ImageView) pd.findViewById(R.id.iv_avatar);
        // An 80-pixel wide bitmap shows the avatar view holds the crop, not the 40x30 camera
        // photo.
        assertEquals(80, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    /**
     * A null intent builds the screen as opened without extras, as the reload checks need.
     */
    private PersonalDataActivity open(Intent intent) {
        PersonalDataActivity pd = Robolectric.buildActivity(PersonalDataActivity.class, intent).setup().get();
        // The scroll view becomes visible once the profile has loaded, so reads after this see
        // loaded data.
        TestEnv.waitFor("profile", () -> pd.findViewById(R.id.sv_data).getVisibility() == View.VISIBLE);
        return pd;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row, then the list rows with these texts in its editor, and hands back the result. */
    private void pick(PersonalDataActivity pd, int row, int list, String... rows) throws Exception {
        // editor also records its intent in started, which done uses at the end.
        Activity editor = editor(pd, row);
        ListView lv = (ListView) editor.findViewById(list);
        for (String wanted : rows) {
            int at = 0;
            // Renders rows one by one until the text matches; there is no bound check, so each
            // wanted text must be in the list.
            while (!wanted.equals(((TextView) lv.getAdapter().getView(at, null, lv)).getText().toString())) {
                at++;
            }
            // Each pick may change the list's contents, so the next wanted text is searched in the
            // list as it is then.
            lv.performItemClick(null, at, at);
        }
        done(pd, editor);
    }

    /**
     * Clicks the trigger and builds whatever editor class the profile started, so one helper
     * serves every row.
     */
    private Activity editor(PersonalDataActivity pd, int trigger) throws Exception {
        pd.findViewById(trigger).performClick();
        // The start is consumed here, so a later click sees only its own editor.
        started = shadowOf(pd).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
    }

    /**
     * Types the text and presses the action bar button, which is where the editors keep their save
     * button.
     */
    private static void save(Activity editor, int input, String text) {
        ((EditText) editor.findViewById(input)).setText(text);
        ((SherlockFragmentActivity) editor).getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
    }

    /** Saves while the network fails, then the same text again once it is back. */
    private static void saveAfterFailure(Activity editor, int input, String text) {
        // Clears old toasts so that an earlier failure toast cannot satisfy the wait below.
        ShadowToast.reset();
        // setProperty returns the previous value, kept here so it can be put back once the failure
        // is seen.
        String port = System.setProperty("http.proxyPort", "1");
        save(editor, input, text);
        TestEnv.waitFor("failure", () -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        // Puts the previous port back so the second save reaches the server.
        System.setProperty("http.proxyPort", port);
        save(editor, input, text);
    }

    private void done(PersonalDataActivity pd, Activity editor) {
        // The editor finishes only after its save succeeded, so this wait covers the request.
        TestEnv.waitFor("editor saves", editor::isFinishing);
        // Forwards the editor's result code and data to the profile against the started intent, as
        // the framework would on return.
        shadowOf(pd).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Picks "手机相册" in the photo dialog and answers the started gallery with data. */
    private static void choose(PersonalDataActivity pd, Intent data) {
        // Item 0 of the photo dialog opens the gallery, as the ACTION_PICK check below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult pickIntent = shadowOf(pd).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickIntent.intent.getAction());
        // The data intent carries the file Uri the gallery would return.
        shadowOf(pd).receiveResult(pickIntent.intent, Activity.RESULT_OK, data);
    }

    private static String viewed(Activity screen, int position) {
        // Consumes the viewer start, so each call reads the viewer its own click opened.
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
        // A missing position extra gives -1, which never matches an album position.
        assertEquals(position, viewer.getIntExtra("position", -1));
        // The urls extra holds every album URL joined by '|'.
        return viewer.getStringExtra("urls");
    }

    private static File image(String name) throws Exception {
        // A 40x30 red JPEG in the cache dir gives the pickers a real image file to upload.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
