/*
 * Posts a dynamic from the feed's release screen with text and two photos, using native graphics
 * so the JPEGs written here really decode. The choose helper taps the grid's last cell and picks
 * an item from the chooser dialog. The camera photo is answered after the screen is re-created and
 * the gallery photo through a file Uri. The test first checks that empty text is refused, then
 * that the post reaches the server with two distinct upload URLs.
 */
package com.ixbetra.du.self.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;

import com.ixbetra.du.R;
import com.ixbetra.du.TestEnv;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.Dynamic;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.dynamic.DynamicsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Posting a dynamic: text and two photos (camera, across a re-created screen, and gallery) uploaded, then feeds_write; photos decoded natively. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleaseDynamicTest {

    @Rule
    public final TestEnv env = new TestEnv();

    /**
     * Writes a solid 40x30 JPEG; the two photos get different colours, so the two uploads are
     * different files.
     */
    private static void writeImage(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 only needs to give a real JPEG that the native decoder can read back.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the grid's "add" cell and picks the chooser item; returns the activity started. */
    private static IntentForResult choose(Activity activity, GridView grid, int item) {
        // The add cell is always the grid's last position: with no photos the count is 1 and add
        // is 0; with two photos the count is 3 and add is 2.
        int add = grid.getAdapter().getCount() - 1;
        // A null view is enough here, since only the position and id matter to the item click.
        grid.performItemClick(null, add, add);
        // Item 0 of this chooser starts the camera and item 1 the gallery, as the two calls below
        // use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Returns the start the chooser made, which is consumed here so the next choose sees only
        // its own start.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void postsTextWithTwoPhotos() throws Exception {
        User me = TestEnv.join("me@du.cn", "me", 1, "1980-01-01");
        // The release screen posts as this signed-in user, whose dynamics are read back at the
        // end.
        TestEnv.signIn(me, "me@du.cn");
        DynamicsActivity feed = Robolectric.buildActivity(DynamicsActivity.class).setup().get();
        // The button in the feed's action bar opens the release screen.
        feed.getSupportActionBar().getCustomView().findViewById(R.id.button).performClick();
        Intent next = shadowOf(feed).getNextStartedActivity();
        assertEquals(ReleaseDynamicsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ReleaseDynamicsActivity> screen = Robolectric.buildActivity(ReleaseDynamicsActivity.class, next).setup();
        ReleaseDynamicsActivity activity = screen.get();
        // The grid and the text field live in the fragment inside content_frame, not in the
        // activity's own layout.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        GridView grid = (GridView) fragment.getView().findViewById(R.id.gv_imgs);

        // No text: a toast, nothing sent.
        activity.getSupportActionBar().getCustomView().performClick();
        // The toast is read at once, so the refusal happens on the main thread before any request.
        assertEquals("请输入动态内容", ShadowToast.getTextOfLatestToast());

        // Robolectric lacks the media provider that turns a pre-R app's camera file Uri into a
        // content Uri for the same file; as a newer app the file Uri goes out as it is.
        activity.getApplicationInfo().targetSdkVersion = 30;
        IntentForResult camera = choose(activity, grid, 0);
        // The camera's EXTRA_OUTPUT Uri is a file Uri here, so its path is where the blue photo
        // has to be written.
        writeImage(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
        // The screen is re-created while the camera shows, as after a rotation.
        activity = screen.recreate().get();
        // Re-creation builds a new fragment and grid, so both are looked up again; the old
        // references point at destroyed views.
        fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        grid = (GridView) fragment.getView().findViewById(R.id.gv_imgs);
        // The camera answers with null data, so the screen must rebuild the photo from the output
        // path it kept across re-creation.
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // The gallery photo is red, so it differs from the blue camera photo.
        writeImage(picked, Color.RED);
        Intent pick = choose(activity, grid, 1).intent;
        // receiveResult matches the result to the started pick intent and answers with the file
        // Uri as the chosen image.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(3, grid.getAdapter().getCount()); // two photos and the add cell

        ((EditText) fragment.getView().findViewById(R.id.et_msg)).setText("春天 来了");
        // Tapping the action bar's custom view sends the post: uploads, then the write.
        activity.getSupportActionBar().getCustomView().performClick();
        // The screen finishes only after the post has gone through, so this wait covers the whole
        // background chain.
        TestEnv.waitFor("release", activity::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // Page 1 with 10 per page holds every dynamic of this new user.
        List<Dynamic> mine = ApiClient.getInstance().getSelfDynamics(me.userid, 1, 10);
        assertEquals(1, mine.size());
        assertEquals("春天 来了", mine.get(0).getContent());
        // imguri holds the photo URLs joined by '|', which has to be escaped because split takes a
        // regex.
        String[] urls = mine.get(0).imguri.split("\\|");
        assertEquals(2, urls.length);
        // The first URL is the failure message; distinct URLs show each photo got its own upload.
        assertTrue(urls[0], urls[0].startsWith("http://www.upload.example/") && !urls[0].equals(urls[1]));
    }
}
