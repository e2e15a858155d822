/*
 * Lets the user write a text post, attach photos from the camera or the album, and publish it.
 * Each picked or captured image is decoded for the preview grid, and a compressed copy is saved
 * under MKED/photos into photoFiles. On release, text alone is published at once. Otherwise
 * UploadPhotoTask uploads photoFiles one file per task, collects the returned URLs in photoUrls,
 * and starts ReleaseDynamicTask once the list is empty; that task joins the URLs with | and
 * publishes them with the text. Each start method cancels any earlier task of its kind, and
 * onDestroy cancels both.
 */
package com.ixbetra.du.self.dynamic;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.ImageUploader;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.BitmapUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReleaseDynamicFragment extends BaseFragment {
    private static final Logger LOG = Logger.forClass(ReleaseDynamicFragment.class);

    private EditText messageInput;
    private GridView imageGrid;
    private PicGridAdapter imageAdapter;

    /**
     * Source path of the latest album pick or camera capture; it is read only inside
     * onActivityResult to decode and compress the image.
     */
    private String photoPath;
    /**
     * Compressed copies waiting to be uploaded, in the order they were added to the grid. The list
     * is created lazily with the first photo and consumed from the front by the upload chain, so
     * it is empty once every upload has succeeded.
     */
    private List<File> photoFiles;
    /**
     * Server URLs from successful uploads, in upload order. The list is never cleared here, so
     * after a failed publish another tap on release skips uploading and publishes with these URLs.
     */
    private List<String> photoUrls;
    /**
     * Destination passed to the camera app through EXTRA_OUTPUT; request 2 reads it back when the
     * capture returns.
     */
    private File cameraFile;

    /**
     * Only one task of each kind is referenced at a time: the start methods cancel the old one
     * first, and onDestroy cancels both.
     */
    private ReleaseDynamicTask releaseTask;
    private UploadPhotoTask uploadTask;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes into this file, so it has to outlive a re-created activity.
        outState.putSerializable("cameraFile", cameraFile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture target so that a camera result arriving after the activity was
        // re-created can still find the image file.
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }

        setTitleRes(R.string.release_dynamic);

        // Because the adapter is built here and not in initViews, every rebuild of the views
        // reattaches the same adapter along with its bitmaps.
        imageAdapter = new PicGridAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_release_dynamic, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelRelease();
        cancelUpload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;

        // Request codes come from showPhotoChooser: 1 for the album and 2 for the camera.
        // resultCode is not consulted, so each branch checks its own sign of success: a non-null
        // Intent for the album, or a non-empty capture file for the camera.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    Uri photoUri = data.getData();
                    // Resolves the picker's content Uri to a file path through the MediaStore DATA
                    // column, because the decoding and compression below work on paths.
                    photoPath = BitmapUtils.queryColumn(photoUri, resolver, MediaStore.MediaColumns.DATA);
                    LOG.debug("mPhotoPath={}", photoPath);

                    try {
                        bitmap = BitmapUtils.decodeSampledBitmap(photoPath, 10000);
                    } catch (IOException e) {
                        LOG.warn(e);
                        bitmap = null;
                    }
                    // Only a decodable image is kept. Its compressed copy goes to photoFiles and
                    // its preview bitmap to the grid, which keeps the two lists in step; if
                    // decoding fails, nothing is added and a toast is shown.
                    if (bitmap != null) {
                        savePhoto(photoPath);
                        imageAdapter.addBitmap(bitmap);
                    } else {
                        showToastRes(R.string.get_photos_from_album_failed, Toast.LENGTH_SHORT);
                    }
                }
                break;

            case 2:
                // A non-empty file means the camera wrote a capture. A zero-length file, which is
                // also what length reports for a file that was never written, is deleted without
                // touching the grid.
                if (cameraFile.length() > 0) {
                    photoPath = cameraFile.getAbsolutePath();

                    try {
                        bitmap = BitmapUtils.decodeSampledBitmap(photoPath, 10000);
                    } catch (IOException e) {
                        LOG.warn(e);
                        bitmap = null;
                    }
                    if (bitmap != null) {
                        savePhoto(photoPath);
                        imageAdapter.addBitmap(bitmap);
                        // The full-size capture is removed once its compressed copy is in
                        // photoFiles.
                        new File(photoPath).delete();
                    } else {
                        showToastRes(R.string.take_photos_failed, Toast.LENGTH_SHORT);
                    }
                } else {
                    cameraFile.delete();
                }
                break;
        }
    }

    private void initViews() {
        messageInput = findViewById(R.id.et_msg);
        imageGrid = findViewById(R.id.gv_imgs);
        imageGrid.setOnItemClickListener(itemClickListener);
        imageGrid.setAdapter(imageAdapter);

        // The release button sits in a separately inflated layout that becomes the action bar's
        // right-aligned custom view, not in the fragment layout.
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button_release, null);
        Button releaseButton = (Button) customView.findViewById(R.id.btn_release);
        releaseButton.setOnClickListener(releaseClickListener);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only a tap on the last position, and only when the adapter's bitmap there is null,
            // opens the chooser; taps on any other cell are ignored.
            if (position == imageAdapter.getCount() - 1 && imageAdapter.getBitmap(position) == null) {
                showPhotoChooser();
            }
        }
    };

    private OnClickListener releaseClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The trimmed text must be non-empty even when photos are attached. When photos are
            // waiting, the uploads run first and the text is read from the field again after they
            // finish.
            String message = messageInput.getText().toString().trim();
            if (!TextUtils.isEmpty(message)) {
                if (photoFiles != null && photoFiles.size() > 0) {
                    startUpload();
                } else {
                    startRelease(message);
                }
            } else {
                showToastRes(R.string.input_release_content, Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Writes a compressed copy of the image at path into MKED/photos on external storage, naming
     * it dynamic_ plus the current milliseconds, and queues the copy for upload.
     */
    private void savePhoto(String path) {
        if (photoFiles == null) {
            photoFiles = new ArrayList<File>();
        }

        File savedDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");
        if (!savedDir.exists()) {
            savedDir.mkdirs();
        }

        long ts = System.currentTimeMillis();
        File file = new File(savedDir, "dynamic_" + ts);

        BitmapUtils.compressImageFile(this.getActivity(), path, file);
        photoFiles.add(file);
    }

    private void startRelease(String dynamic) {
        // Cancelling first keeps a single publish in flight when the user taps release again.
        cancelRelease();

        releaseTask = new ReleaseDynamicTask();
        // Older versions call execute as is. From Honeycomb on, plain execute would use the shared
        // serial executor, so the thread pool executor is passed explicitly to let this task run
        // alongside other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            releaseTask.execute(dynamic);
        } else {
            releaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dynamic);
        }
    }

    private void cancelRelease() {
        if (releaseTask != null) {
            releaseTask.cancel(true);
            releaseTask = null;
        }
    }

    private class ReleaseDynamicTask extends AsyncTask<String, Void, Result> {

        @Override
        protected void onPreExecute() {
            showLoadingRes(R.string.releasing);
        }

        @Override
        protected Result doInBackground(String... datas) {
            return releaseDynamic(datas);
        }

        @Override
        protected void onPostExecute(Result result) {
            onReleaseResult(result);
        }

        /**
         * Builds the picture argument by joining photoUrls with |. For example, URLs a and b first
         * give "a|b|", and deleting the last character leaves "a|b"; with no URLs, an empty string
         * is sent.
         */
        protected Result releaseDynamic(String... datas) {
            User user = UserSession.getInstance().getUserOrDefault();
            StringBuilder urlBuilder = new StringBuilder();
            if (photoUrls != null && photoUrls.size() > 0) {
                // 使用|隔开图片
                for (int i = 0; i < photoUrls.size(); i++) {
                    urlBuilder.append(photoUrls.get(i)).append("|");
                }
                urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            }

            // datas[0] is the trimmed message passed to startRelease; the third argument is always
            // an empty string here.
            return ApiClient.getInstance().publishFeed(user.userid, datas[0], "", urlBuilder.toString());
        }

        protected void onReleaseResult(Result result) {
            LOG.debug("onPostExecute");
            // A task cancelled by onDestroy or by a newer start leaves the UI alone.
            if (!isCancelled()) {
                hideLoading();

                // Only code 200 counts as success. A null result or any other code keeps the
                // screen open, with the text still in place for another try.
                if (result != null && result.code == 200) {
                    showToastRes(R.string.release_success, Toast.LENGTH_SHORT);

                    // Records an analytics event named release_dynamic before the screen closes.
                    MobclickAgent.onEvent(getActivity(), "release_dynamic");

                    finish();
                } else {
                    showToastRes(R.string.release_failed, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void startUpload() {
        // Each upload runs in a fresh task for the current head of photoFiles, so one task uploads
        // exactly one file.
        cancelUpload();

        uploadTask = new UploadPhotoTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            uploadTask.execute();
        } else {
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    private class UploadPhotoTask extends AsyncTask<Void, Void, Result> {

        @Override
        protected void onPreExecute() {
            showLoadingRes(R.string.uploading);
        }

        @Override
        protected Result doInBackground(Void... datas) {
            return uploadImage(datas);
        }

        @Override
        protected void onPostExecute(Result result) {
            onUploadResult(result);
        }

        protected Result uploadImage(Void... voids) {
            ImageUploader uploader = new ImageUploader();
            // Uploads only the head of photoFiles; onUploadResult then removes that file and
            // starts the next task.
            return uploader.uploadImage(photoFiles.get(0));
        }

        protected void onUploadResult(Result result) {
            if (!isCancelled()) {
                if (result != null) {
                    // The server's msg is shown for every non-null result, whether the upload
                    // succeeded or not.
                    showToast(result.msg, Toast.LENGTH_SHORT);

                    if (result.code == 200) {
                        if (photoUrls == null) {
                            photoUrls = new ArrayList<String>();
                        }
                        photoUrls.add(result.url);

                        // 移除已经上传好的图片，如果还有则继续。
                        photoFiles.remove(0);
                        // Worked example with three photos: three upload tasks run one after
                        // another, photoFiles shrinks to 2, then 1, then 0, and the publish starts
                        // only after the third success.
                        if (photoFiles != null && photoFiles.size() > 0) {
                            startUpload();
                        } else {
                            hideLoading();

                            // 上传完所有图片后即可开始发布
                            startRelease(messageInput.getText().toString().trim());
                        }
                    } else {
                        // A refused upload leaves its file at the head of photoFiles, so the next
                        // release tap retries that file; URLs already collected are kept.
                        hideLoading();
                    }
                } else {
                    // With no result there is no server message, so a fixed failure toast is shown
                    // instead.
                    hideLoading();
                    showToastRes(R.string.upload_pic_failed, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void showPhotoChooser() {
        // The order of these items fixes the which values below: 0 opens the camera and 1 opens
        // the album.
        CharSequence[] items = {"拍照", "相册"};
        new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        File savedDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");
                        if (!savedDir.exists()) {
                            savedDir.mkdirs();
                        }

                        // 使用系统相机拍照
                        cameraFile = new File(savedDir, System.currentTimeMillis() + ".jpg");
                        // The timestamped jpg name gives each capture its own file. EXTRA_OUTPUT
                        // makes the camera write the full image there, and onActivityResult reads
                        // it back under request 2.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(intent, 2);
                        break;

                    case 1:
                        // 从图库中选取
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                        // Limits the picker to images on external storage; the returned Uri is
                        // resolved to a path under request 1.
                        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(pickIntent, 1);
                        break;

                    default:
                        break;
                }
            }
        }).show();
    }
}
