/*
 * Shows the signed-in user's own profile page and lets the user edit it. A background task loads
 * the user's details, and bindUser writes every field into the views. The same show methods later
 * apply the values that the per-field editor activities return, and each one also copies its value
 * into the held User. An avatar change runs pick or capture, a square crop, a local save with
 * blurred and rounded bitmaps, an upload, and then a separate save of the returned url. An album
 * photo is compressed, uploaded, and then the whole '|'-joined url list is saved. The two url
 * lists and the position tags on the album strip's children must stay aligned by index.
 */
package com.ixbetra.du.self.info;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.ImageUploader;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.dynamic.MyDynamicActivity;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.image.ImageLoadListener;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.BitmapUtils;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.profile.CarStatus;
import com.ixbetra.du.profile.DrinkFrequency;
import com.ixbetra.du.profile.EducationLevel;
import com.ixbetra.du.profile.HousingStatus;
import com.ixbetra.du.profile.SalaryRange;
import com.ixbetra.du.profile.SmokingHabit;
import com.ixbetra.du.self.dynamic.ImageActivity;
import com.ixbetra.du.widget.RoundImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalDataFragment extends BaseFragment {
    private static final Logger LOG = Logger.forClass(PersonalDataFragment.class);

    /**
     * The three screen states. viewState keeps the last one shown, so initViews can restore it
     * when the view is rebuilt while this fragment instance survives.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_CONTENT = 1;
    private static final int STATE_ERROR = 2;

    /**
     * Request codes 1 to 5 belong to the image flows. Avatar and album codes are kept apart so
     * onActivityResult knows whether a picked image gets cropped for the avatar or uploaded as an
     * album photo.
     */
    private static final int AVATAR_ALBUM_REQUEST = 1;
    private static final int AVATAR_CAMERA_REQUEST = 2;
    private static final int PHOTO_ALBUM_REQUEST = 3;
    private static final int PHOTO_CAMERA_REQUEST = 4;
    private static final int CROP_REQUEST = 5;
    /**
     * Request codes for the single-field editor activities. Each matching case in onActivityResult
     * reads one extra from the returned Intent and hands it to that field's show method.
     */
    private static final int UPDATE_SOLILOQUY_REQUEST = 101;
    private static final int UPDATE_CITY_REQUEST = 102;
    private static final int UPDATE_HOMETOWN_REQUEST = 103;
    private static final int UPDATE_NATION_REQUEST = 104;
    private static final int UPDATE_HEIGHT_REQUEST = 105;
    private static final int UPDATE_WEIGHT_REQUEST = 106;
    private static final int UPDATE_JOB_REQUEST = 107;
    private static final int UPDATE_BLOOD_REQUEST = 108;
    private static final int UPDATE_EDUCATION_REQUEST = 109;
    private static final int UPDATE_MARRIAGE_TIME_REQUEST = 110;
    private static final int UPDATE_HOUSING_REQUEST = 111;
    private static final int UPDATE_CAR_REQUEST = 112;
    private static final int UPDATE_SALARY_REQUEST = 113;
    private static final int UPDATE_SMOKE_REQUEST = 114;
    private static final int UPDATE_DRINK_REQUEST = 115;
    private static final int UPDATE_HOBBY_REQUEST = 116;
    private static final int UPDATE_OTHER_AGE_REQUEST = 117;
    private static final int UPDATE_OTHER_FAMILY_REQUEST = 118;
    private static final int UPDATE_OTHER_CITY_REQUEST = 119;

    /**
     * Loading, content and error containers, switched by showState and its three helpers.
     */
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;

    /**
     * Horizontal strip with one child per album photo plus a trailing add button. Every child
     * carries its index under the R.id.position tag.
     */
    private LinearLayout albumLayout;
    private RoundImageView avatarImage;
    private ImageView avatarBgImage;
    private TextView nicknameText;

    /**
     * Rows whose clicks open an editor, but only while the matching edit mode, base or mate, is
     * on.
     */
    private RelativeLayout cityLayout;
    private RelativeLayout hometownLayout;
    private RelativeLayout nationLayout;
    private RelativeLayout tallLayout;
    private RelativeLayout weightLayout;
    private RelativeLayout jobLayout;
    private RelativeLayout bloodLayout;
    private RelativeLayout educationLayout;
    private RelativeLayout marriageTimeLayout;
    private RelativeLayout hasHouseLayout;
    private RelativeLayout hasCarLayout;
    private RelativeLayout salaryLayout;
    private RelativeLayout smokeLayout;
    private RelativeLayout drinkLayout;
    private RelativeLayout otherAgeLayout;
    private RelativeLayout otherFamilyLayout;
    private RelativeLayout otherCityLayout;

    /**
     * Cached in onCreate and used by the show methods for format strings and for the not-written
     * text.
     */
    private Resources resources;

    /**
     * Starts as loading, so the first initViews shows the progress bar before any user has
     * arrived.
     */
    private int viewState = STATE_LOADING;

    /**
     * The loaded profile, null until LoadUserTask succeeds. The show methods write edited values
     * into it, so it reflects the page as edited rather than the server copy.
     */
    private User user;

    /**
     * Each field holds at most one task of its kind. Its start method cancels the previous task
     * first, and onDestroy cancels all of them.
     */
    private LoadUserTask loadUserTask;
    private UploadAvatarTask uploadAvatarTask;
    private SaveAvatarTask saveAvatarTask;
    private UploadPhotoTask uploadPhotoTask;
    private SaveAlbumTask saveAlbumTask;
    private DeletePhotoTask deletePhotoTask;

    private LayoutInflater inflater;

    /**
     * The base and mate edit links toggle edit modes. The soliloquy and hobby links open their
     * editors directly.
     */
    private TextView editSoliloquyText;
    private TextView editBaseInfoText;
    private TextView editHobbyText;
    private TextView editMateConditionsText;

    /**
     * Arrow icons shown beside editable rows while an edit mode is on.
     */
    private ImageView cityArrow;
    private ImageView hometownArrow;
    private ImageView nationArrow;
    private ImageView tallArrow;
    private ImageView weightArrow;
    private ImageView jobArrow;
    private ImageView bloodArrow;
    private ImageView educationArrow;
    private ImageView marriageTimeArrow;
    private ImageView hasHouseArrow;
    private ImageView hasCarArrow;
    private ImageView salaryArrow;
    private ImageView smokeArrow;
    private ImageView drinkArrow;
    private ImageView otherAgeArrow;
    private ImageView otherFamilyArrow;
    private ImageView otherCityArrow;

    private TextView innerSoliloquyText;
    private TextView sexText;
    private TextView ageText;
    private TextView marriageStatusText;
    private TextView onlineStatusText;
    private TextView loginTimeText;
    private TextView hasChildrenText;
    private TextView cityText;
    private TextView hometownText;
    private TextView nationText;
    private TextView tallText;
    private TextView weightText;
    private TextView jobText;
    private TextView bloodText;
    private TextView educationText;
    private TextView marriageTimeText;
    private View marriageTimeLine;
    private TextView hasHouseText;
    private TextView hasCarText;
    private TextView salaryText;
    private TextView smokeText;
    private TextView drinkText;
    private TextView hobbyText;
    private TextView expandText;

    private LinearLayout moreInfoLayout;

    private ImageLoader imageLoader;

    /**
     * Url of the current avatar. It is taken from the loaded user only while empty and is replaced
     * by the url from a successful upload, so a later rebind does not fall back to the old icon.
     */
    private String avatarUrl;
    /**
     * photoUrls feeds the full-screen viewer and holds "file:" entries for photos added in this
     * session. albumPhotoUrls holds only server urls and is what SaveAlbumTask sends. Both are
     * indexed like the album strip's children.
     */
    private List<String> photoUrls;
    private List<String> albumPhotoUrls;

    /**
     * cameraFile is where the camera writes its capture. avatarFile is the saved crop to upload.
     * albumFile is the compressed copy of an album photo being uploaded.
     */
    private File cameraFile;
    private File avatarFile;
    private File albumFile;

    /**
     * Round avatar and blurred background prepared from the latest crop. They are shown once the
     * avatar url is saved, and set to null when the upload or save fails so that showAvatar falls
     * back to the url.
     */
    private Bitmap avatarBitmap;
    private Bitmap avatarBgBitmap;

    /**
     * Album thumbnail size in pixels. Its product is passed as the decode size when a newly added
     * photo is shown.
     */
    private int photoWidth;
    private int photoHeight;

    /**
     * Gap placed after each photo child. The trailing add button gets none.
     */
    private int photoMarginRight;

    /**
     * Edit-mode flags that gate the row click listeners. They are flipped by the base and mate
     * edit links.
     */
    private boolean baseEditing = false;
    private boolean mateEditing = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes into this file, so it has to outlive a re-created activity.
        outState.putSerializable("cameraFile", cameraFile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture path so a camera result that arrives after the activity was
        // re-created still finds its file.
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }

        photoUrls = new ArrayList<>();
        albumPhotoUrls = new ArrayList<>();

        resources = getResources();

        photoWidth = resources.getDimensionPixelOffset(R.dimen.album_photo_width);
        photoHeight = resources.getDimensionPixelOffset(R.dimen.album_photo_height);
        photoMarginRight = resources.getDimensionPixelOffset(R.dimen.dynamic_image_margin_right);

        // The listener is registered before any view asks the loader for an image, so the first
        // avatar load already gets rounded and blurred.
        imageLoader = getImageLoader();
        imageLoader.setImageLoadListener(imageLoadCallback);

        // Inflater for the album children and the action-bar button, built from the host activity.
        inflater = LayoutInflater.from(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_data, container, false);
    }

    /**
     * Views are looked up here because the layout returned by onCreateView now exists. The user is
     * only loaded when none is held, so a rebuilt view of a kept fragment rebinds the existing
     * data inside initViews instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        if (user == null) {
            reloadUser();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitleRes(R.string.self);
    }

    /**
     * Cancels all six tasks so that no completion callback runs against the views of a destroyed
     * fragment. Each result handler also checks isCancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelLoadUser();
        cancelSaveAvatar();
        cancelUploadAvatar();
        cancelUploadPhoto();
        cancelSaveAlbum();
        cancelDeletePhoto();
    }

    /**
     * Results are told apart by request code alone. A camera result is judged by whether its
     * output file has any bytes, and every other result by whether an Intent came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results are handled before the null-data check because the capture is written
        // into cameraFile and the returned Intent may be null. An empty file means nothing was
        // captured, and that file is deleted.
        if (requestCode == AVATAR_CAMERA_REQUEST && cameraFile != null) {
            if (cameraFile.length() > 0) {
                startCrop(Uri.fromFile(cameraFile));
            }
            else {
                cameraFile.delete();
            }
        }

        // The same check for an album photo taken with the camera. A non-empty capture is uploaded
        // directly, with no crop.
        if (requestCode == PHOTO_CAMERA_REQUEST && cameraFile != null) {
            if (cameraFile.length() > 0) {
                startUploadPhoto(cameraFile.getAbsolutePath());
            }
            else {
                cameraFile.delete();
            }
        }

        // Every case below needs the returned Intent. A picker or editor that was backed out of
        // usually returns none, which ends the method here.
        if (data == null) {
            LOG.warn("data is null.");
            return;
        }

        switch (requestCode) {
        // The avatar from the album goes through the square crop. Album photos
        // (PHOTO_ALBUM_REQUEST) skip cropping.
        case AVATAR_ALBUM_REQUEST:
            startCrop(data.getData());
            break;

        case PHOTO_ALBUM_REQUEST:
            // Resolves the picked content Uri to a file path through the MediaStore DATA column,
            // because the upload task compresses from a path.
            String filePath = BitmapUtils.queryColumn(data.getData(), getActivity().getContentResolver(), MediaStore.Images.Media.DATA);
            startUploadPhoto(filePath);
            break;

        // The crop activity returns the bitmap itself in the extras, because startCrop asked for
        // return-data.
        case CROP_REQUEST:
            handleCropResult(data);
            break;

        // Editor results. Each reads its own extra key. The int extras default to 0, and for
        // height and weight 0 shows the not-written text.
        case UPDATE_SOLILOQUY_REQUEST:
            showSoliloquy(data.getStringExtra("inner_soliloquy"));
            break;

        case UPDATE_CITY_REQUEST:
            showCity(data.getStringExtra("province"), data.getStringExtra("city"));
            break;

        case UPDATE_HOMETOWN_REQUEST:
            showHometown(data.getStringExtra("province"), data.getStringExtra("city"));
            break;

        case UPDATE_NATION_REQUEST:
            showNation(data.getStringExtra("nation"));
            break;

        case UPDATE_HEIGHT_REQUEST:
            showHeight(data.getIntExtra("height", 0));
            break;

        case UPDATE_WEIGHT_REQUEST:
            showWeight(data.getIntExtra("weight", 0));
            break;

        case UPDATE_JOB_REQUEST:
            showJob(data.getStringExtra("job"));
            break;

        case UPDATE_BLOOD_REQUEST:
            showBlood(data.getStringExtra("blood"));
            break;

        case UPDATE_EDUCATION_REQUEST:
            showEducation(data.getIntExtra("education", 0));
            break;

        case UPDATE_MARRIAGE_TIME_REQUEST:
            showMarriageTime(data.getStringExtra("variation_time"));
            break;

        case UPDATE_HOUSING_REQUEST:
            showHousing(data.getIntExtra("housing", 0));
            break;

        case UPDATE_CAR_REQUEST:
            showCar(data.getIntExtra("car", 0));
            break;

        case UPDATE_SALARY_REQUEST:
            showSalary(data.getIntExtra("salary", 0));
            break;

        case UPDATE_SMOKE_REQUEST:
            showSmoke(data.getIntExtra("smoke", 0));
            break;

        case UPDATE_DRINK_REQUEST:
            showDrink(data.getIntExtra("drink", 0));
            break;

        case UPDATE_HOBBY_REQUEST:
            showHobby(data.getStringExtra("hobby"));
            break;

        default:
            break;
        }
    }

    /**
     * Binds every view and listener. It runs each time the view is created, so it ends by
     * rebinding a held user and reapplying viewState.
     */
    public void initViews() {
        progressBar = findViewById(R.id.progress);
        errorLayout = findViewById(R.id.layout_error_view);
        // The error view's retry button shows loading again and restarts the user load.
        Button btn = findViewById(R.id.btn_refresh);
        btn.setOnClickListener(retryClickListener);

        scrollView = findViewById(R.id.sv_data);

        avatarBgImage = findViewById(R.id.iv_avatar_bg);
        avatarImage = findViewById(R.id.iv_avatar);
        avatarImage.setOnClickListener(avatarClickListener);
        nicknameText = findViewById(R.id.tv_nickname);

        albumLayout = findViewById(R.id.layout_album);

        cityLayout = findViewById(R.id.rlayout_city);
        hometownLayout = findViewById(R.id.rlayout_hometown);
        nationLayout = findViewById(R.id.rlayout_nation);
        tallLayout = findViewById(R.id.rlayout_tall);
        weightLayout = findViewById(R.id.rlayout_weight);
        jobLayout = findViewById(R.id.rlayout_job);
        bloodLayout = findViewById(R.id.rlayout_blood);
        educationLayout = findViewById(R.id.rlayout_education);
        marriageTimeLayout = findViewById(R.id.rlayout_marriage_time);
        hasHouseLayout = findViewById(R.id.rlayout_has_house);
        hasCarLayout = findViewById(R.id.rlayout_has_car);
        salaryLayout = findViewById(R.id.rlayout_salary);
        smokeLayout = findViewById(R.id.rlayout_smoke);
        drinkLayout = findViewById(R.id.rlayout_drink);
        otherAgeLayout = findViewById(R.id.rlayout_other_age);
        otherFamilyLayout = findViewById(R.id.rlayout_other_family);
        otherCityLayout = findViewById(R.id.rlayout_other_city);

        moreInfoLayout = findViewById(R.id.layout_more_info);

        cityLayout.setOnClickListener(cityClickListener);
        hometownLayout.setOnClickListener(hometownClickListener);
        nationLayout.setOnClickListener(nationClickListener);
        tallLayout.setOnClickListener(heightClickListener);
        weightLayout.setOnClickListener(weightClickListener);
        jobLayout.setOnClickListener(jobClickListener);
        bloodLayout.setOnClickListener(bloodClickListener);
        educationLayout.setOnClickListener(educationClickListener);
        marriageTimeLayout.setOnClickListener(marriageTimeClickListener);
        hasHouseLayout.setOnClickListener(hasHouseClickListener);
        hasCarLayout.setOnClickListener(hasCarClickListener);
        salaryLayout.setOnClickListener(salaryClickListener);
        smokeLayout.setOnClickListener(smokeClickListener);
        drinkLayout.setOnClickListener(drinkClickListener);
        otherAgeLayout.setOnClickListener(otherAgeClickListener);
        otherFamilyLayout.setOnClickListener(otherFamilyClickListener);
        otherCityLayout.setOnClickListener(otherCityClickListener);

        editSoliloquyText = findViewById(R.id.tv_edit_inner_soliloquy);
        editBaseInfoText = findViewById(R.id.tv_edit_base_info);
        editHobbyText = findViewById(R.id.tv_edit_hobby);
        editMateConditionsText = findViewById(R.id.tv_edit_mate_conditions);
        editSoliloquyText.setOnClickListener(soliloquyClickListener);
        editBaseInfoText.setOnClickListener(baseEditClickListener);
        editHobbyText.setOnClickListener(hobbyClickListener);
        editMateConditionsText.setOnClickListener(mateEditClickListener);

        cityArrow = findViewById(R.id.iv_city_arrow);
        hometownArrow = findViewById(R.id.iv_hometown_arrow);
        nationArrow = findViewById(R.id.iv_nation_arrow);
        tallArrow = findViewById(R.id.iv_tall_arrow);
        weightArrow = findViewById(R.id.iv_weight_arrow);
        jobArrow = findViewById(R.id.iv_job_arrow);
        bloodArrow = findViewById(R.id.iv_blood_arrow);
        educationArrow = findViewById(R.id.iv_education_arrow);
        marriageTimeArrow = findViewById(R.id.iv_marriage_time_arrow);
        hasHouseArrow = findViewById(R.id.iv_has_house_arrow);
        hasCarArrow = findViewById(R.id.iv_has_car_arrow);
        salaryArrow = findViewById(R.id.iv_salary_arrow);
        smokeArrow = findViewById(R.id.iv_smoke_arrow);
        drinkArrow = findViewById(R.id.iv_drink_arrow);
        otherAgeArrow = findViewById(R.id.iv_other_age_arrow);
        otherFamilyArrow = findViewById(R.id.iv_other_family_arrow);
        otherCityArrow = findViewById(R.id.iv_other_city_arrow);

        innerSoliloquyText = findViewById(R.id.tv_inner_soliloquy_text);
        sexText = findViewById(R.id.tv_sex);
        ageText = findViewById(R.id.tv_age);
        marriageStatusText = findViewById(R.id.tv_marriage_status);
        onlineStatusText = findViewById(R.id.tv_online_status);
        loginTimeText = findViewById(R.id.tv_login_time);
        hasChildrenText = findViewById(R.id.tv_haschildren);
        cityText = findViewById(R.id.tv_city);
        hometownText = findViewById(R.id.tv_hometown);
        nationText = findViewById(R.id.tv_nation);
        tallText = findViewById(R.id.tv_tall);
        weightText = findViewById(R.id.tv_weight);
        jobText = findViewById(R.id.tv_job);
        bloodText = findViewById(R.id.tv_blood);
        educationText = findViewById(R.id.tv_education);
        marriageTimeText = findViewById(R.id.tv_marriage_time);
        marriageTimeLine = findViewById(R.id.marriage_time_line);
        hasHouseText = findViewById(R.id.tv_has_house);
        hasCarText = findViewById(R.id.tv_has_car);
        salaryText = findViewById(R.id.tv_salary);
        smokeText = findViewById(R.id.tv_smoke);
        drinkText = findViewById(R.id.tv_drink);
        hobbyText = findViewById(R.id.tv_hobby_text);

        expandText = findViewById(R.id.tv_expand);
        expandText.setOnClickListener(expandClickListener);

        // A custom action-bar view with a single button that opens MyDynamicActivity. It is
        // skipped when the host has no action bar.
        View menuView = inflater.inflate(R.layout.menu_button, null);
        Button btnDynamic = (Button) menuView.findViewById(R.id.button);
        btnDynamic.setText(R.string.dynamic);
        btnDynamic.setOnClickListener(dynamicClickListener);
        ActionBar actionbar = getActionBar();

        if (actionbar != null) {
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(Gravity.RIGHT);
            actionbar.setCustomView(menuView, lp);
            actionbar.setDisplayShowCustomEnabled(true);
        }

        // Only a user kept from an earlier view is bound here. A first load binds inside
        // LoadUserTask.onUserLoaded instead.
        if (user != null) {
            bindUser(user);
        }

        // Re-runs the helper that matches viewState, and that helper writes the same value back.
        showState(viewState);
    }

    /**
     * A value outside the three constants falls through the switch and changes nothing.
     */
    private void showState(int state) {
        LOG.debug("show view. state={}", state);

        switch (state) {
        case STATE_LOADING:
            showLoading();
            break;

        case STATE_CONTENT:
            showContent();
            break;

        case STATE_ERROR:
            showError();
            break;
        }
    }

    /**
     * Each helper toggles only the views it names and then records the state. For example,
     * showContent hides the progress bar, shows the scroll view and sets STATE_CONTENT.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        viewState = STATE_LOADING;
    }

    private void showContent() {
        progressBar.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        viewState = STATE_CONTENT;
    }

    private void showError() {
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        viewState = STATE_ERROR;
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to the avatar dimensions, with the
     * cropped bitmap returned in the result extras under CROP_REQUEST.
     */
    private void startCrop(Uri imageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        int width = getResources().getDimensionPixelOffset(R.dimen.avatar_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.avatar_height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_REQUEST);
    }

    /**
     * Turns a crop result into the avatar. It returns early when no bitmap came back. Otherwise it
     * saves the bitmap to a time-stamped file under MKED/photos on external storage, builds the
     * blurred background and the round avatar, and then starts the upload.
     */
    private void handleCropResult(Intent data) {
        Bundle extras = data.getExtras();

        if (extras == null) {
            return;
        }

        Bitmap bitmap = extras.getParcelable("data");

        if (bitmap == null) {
            return;
        }

        // mkdirs also creates any missing parent folders.
        File filesDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");

        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        long time = System.currentTimeMillis();
        // The current time in milliseconds keeps each saved crop's file name distinct.
        avatarFile = new File(filesDir, "avatar_" + time);
        BitmapUtils.saveBitmapToFile(bitmap, avatarFile);

        int bgWidth = getResources().getDimensionPixelOffset(R.dimen.avatar_width);

        try {
            // The background is decoded again from the saved file, with avatar_width squared as
            // the size argument, and then blurred. If decoding throws, avatarBgBitmap keeps
            // whatever it held before.
            avatarBgBitmap = BitmapUtils.decodeSampledBitmap(avatarFile.getAbsolutePath(), bgWidth * bgWidth);
            avatarBgBitmap = BitmapUtils.gaussianBlur(avatarBgBitmap);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // The round version is built from the in-memory crop before that bitmap is recycled. After
        // recycle the crop must not be used again.
        avatarBitmap = BitmapUtils.toRoundBitmap(bitmap, 3);

        bitmap.recycle();

        tryUploadAvatar();
    }

    /**
     * Returns whether an upload started. It is false when no crop has been saved yet or the saved
     * file no longer exists.
     */
    private boolean tryUploadAvatar() {
        boolean isStarted = false;

        if (avatarFile != null && avatarFile.exists()) {
            startUploadAvatar();

            isStarted = true;
        }

        return isStarted;
    }

    /**
     * Since Honeycomb, execute() runs tasks one after another, so the thread pool is named to keep
     * this upload from waiting behind other tasks. Every start method here uses the same pattern.
     */
    private void startUploadAvatar() {
        cancelUploadAvatar();

        uploadAvatarTask = new UploadAvatarTask();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            uploadAvatarTask.execute();
        }
        else {
            uploadAvatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * cancel(true) may interrupt the worker thread. The field is cleared so it only ever refers to
     * a live task.
     */
    private void cancelUploadAvatar() {
        if (uploadAvatarTask != null) {
            uploadAvatarTask.cancel(true);
            uploadAvatarTask = null;
        }
    }

    /**
     * Sends the uploaded avatar url to the server as the user's icon. It runs only after a
     * successful upload.
     */
    private void startSaveAvatar(String url) {
        cancelSaveAvatar();

        saveAvatarTask = new SaveAvatarTask();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            saveAvatarTask.execute(url);
        }
        else {
            saveAvatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    private void cancelSaveAvatar() {
        if (saveAvatarTask != null) {
            saveAvatarTask.cancel(true);
            saveAvatarTask = null;
        }
    }

    /**
     * Arrows for the fourteen base-info rows. Those rows only open editors while baseEditing is
     * true, so the arrows mark that mode.
     */
    private void showBaseEditViews() {
        cityArrow.setVisibility(View.VISIBLE);
        hometownArrow.setVisibility(View.VISIBLE);
        nationArrow.setVisibility(View.VISIBLE);
        tallArrow.setVisibility(View.VISIBLE);
        weightArrow.setVisibility(View.VISIBLE);
        jobArrow.setVisibility(View.VISIBLE);
        bloodArrow.setVisibility(View.VISIBLE);
        educationArrow.setVisibility(View.VISIBLE);
        marriageTimeArrow.setVisibility(View.VISIBLE);
        hasHouseArrow.setVisibility(View.VISIBLE);
        hasCarArrow.setVisibility(View.VISIBLE);
        salaryArrow.setVisibility(View.VISIBLE);
        smokeArrow.setVisibility(View.VISIBLE);
        drinkArrow.setVisibility(View.VISIBLE);
    }

    private void hideBaseEditViews() {
        cityArrow.setVisibility(View.GONE);
        hometownArrow.setVisibility(View.GONE);
        nationArrow.setVisibility(View.GONE);
        tallArrow.setVisibility(View.GONE);
        weightArrow.setVisibility(View.GONE);
        jobArrow.setVisibility(View.GONE);
        bloodArrow.setVisibility(View.GONE);
        educationArrow.setVisibility(View.GONE);
        marriageTimeArrow.setVisibility(View.GONE);
        hasHouseArrow.setVisibility(View.GONE);
        hasCarArrow.setVisibility(View.GONE);
        salaryArrow.setVisibility(View.GONE);
        smokeArrow.setVisibility(View.GONE);
        drinkArrow.setVisibility(View.GONE);
    }

    /**
     * Arrows for the three mate-condition rows, which are gated by mateEditing.
     */
    private void showMateEditViews() {
        otherAgeArrow.setVisibility(View.VISIBLE);
        otherFamilyArrow.setVisibility(View.VISIBLE);
        otherCityArrow.setVisibility(View.VISIBLE);
    }

    private void hideMateEditViews() {
        otherAgeArrow.setVisibility(View.GONE);
        otherFamilyArrow.setVisibility(View.GONE);
        otherCityArrow.setVisibility(View.GONE);
    }

    /**
     * Fills every section from the user. Marriage time is only shown when marriageStatus is not 3.
     * showMarriageTime is also what makes that row and its divider visible, so with status 3 they
     * keep the visibility the layout gives them.
     */
    private void bindUser(User user) {
        showNickname(user);
        showAvatar(user);
        showAlbum(user);
        showSoliloquy(user.getDesc());
        showSex(user);
        showAge(user);
        showMarriageStatus(user);
        showChildren(user);

        showCity(user.province, user.city);
        showHometown(user.hometownProvince, user.hometownCity);
        showNation(user.nation);
        showHeight(user.height);
        showWeight(user.weight);
        showJob(user.job);
        showBlood(user.blood);
        showEducation(user.education);

        if (user.marriageStatus != 3) {
            showMarriageTime(user.variationTime);
        }

        showHousing(user.hasHouse);
        showCar(user.hasCar);
        showSalary(user.income);
        showSmoke(user.smoke);
        showDrink(user.drink);

        showHobby(user.getHobby());
    }

    /**
     * A non-empty name is shown in place of the nickname.
     */
    private void showNickname(User user) {
        if (!TextUtils.isEmpty(user.name)) {
            nicknameText.setText(user.getName());
        }
        else {
            nicknameText.setText(user.getNickname());
        }
    }

    /**
     * 1 shows male and 2 shows female. Any other value leaves the label unchanged.
     */
    private void showSex(User user) {
        if (user.sex == 1) {
            sexText.setText(R.string.male);
        }
        else if (user.sex == 2) {
            sexText.setText(R.string.female);
        }
    }

    private void showAge(User user) {
        ageText.setText(String.valueOf(user.age));
    }

    /**
     * 1 shows divorced and 2 shows widowed. Every other value, including 3, shows the other text.
     */
    private void showMarriageStatus(User user) {
        if (user.marriageStatus == 1) {
            marriageStatusText.setText(R.string.divorced);
        }
        else if (user.marriageStatus == 2) {
            marriageStatusText.setText(R.string.widowed);
        }
        else {
            marriageStatusText.setText(R.string.other);
        }
    }

    /**
     * Uses the first source available: a freshly cropped bitmap, then the avatar url through
     * imageLoader (whose callback rounds and blurs it), then a default picture chosen by sex.
     */
    private void showAvatar(User user) {
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = user.iconurl;
        }

        if (avatarBitmap != null) {
            avatarImage.setBorderOutsideColor(0x99ffffff);
            avatarImage.setImageBitmap(avatarBitmap);
            avatarBgImage.setImageBitmap(avatarBgBitmap);

        }
        else if (!TextUtils.isEmpty(avatarUrl)) {
            imageLoader.displayImage(avatarUrl, avatarImage);

        }
        else if (user.sex == 1) {
            avatarImage.setImageResource(R.drawable.nearby_avatar_male);

        }
        else if (user.sex == 2) {
            avatarImage.setImageResource(R.drawable.nearby_avatar_female);
        }
    }

    /**
     * Rebuilds the album strip from the '|'-separated imgurl. For example, "a|b" gives photos a
     * and b and a photoCount of 3, with children tagged 0, 1 and 2. The child tagged 2 is the add
     * button.
     */
    private void showAlbum(User user) {
        List<String> photos = null;
        int photoCount = 0;
        // A re-created view binds again, so the lists start over like its empty album layout.
        photoUrls.clear();
        albumPhotoUrls.clear();

        if (!TextUtils.isEmpty(user.imgurl)) {
            // split takes a regex, so the pipe is escaped. An empty imgurl skips this block and
            // leaves only the add slot.
            photos = Arrays.asList(user.imgurl.split("\\|"));

            if (photos != null) {
                photoCount = photos.size();
            }

            photoUrls.addAll(photos);
            albumPhotoUrls.addAll(photos);
        }

        // one extra slot for the "add photo" button
        photoCount++;

        for (int i = 0; i < photoCount; i++) {
            View photoLayout = inflater.inflate(R.layout.album_photo_layout, null);
            photoLayout.setOnClickListener(photoClickListener);
            photoLayout.setTag(R.id.position, i);
            ImageView photoImage = (ImageView) photoLayout.findViewById(R.id.iv_photo);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Only real photos get the right margin and delete-on-long-press.
            if (i != photoCount - 1) {
                lp.rightMargin = photoMarginRight;
                photoLayout.setOnLongClickListener(photoLongClickListener);
            }

            albumLayout.addView(photoLayout, lp);

            if (i == photoCount - 1) {
                photoImage.setImageResource(R.drawable.album_add_selector);

            }
            else {
                // photos is non-null here: when imgurl was empty, photoCount is 1 and the only
                // pass takes the add-button branch.
                imageLoader.displayImage(photos.get(i), photoImage);
            }
        }
    }

    /**
     * Inserts a newly uploaded photo just before the add button and returns its ImageView. For
     * example, with two photos count is 3, the new child goes to index 2 with tag 2, and the add
     * button moves to index 3 and is retagged 3. That matches photoUrls.size() after the add, so
     * photoClickListener still recognises the button.
     */
    private ImageView addPhotoView(String path) {
        Bitmap bitmap = null;

        try {
            // Decodes a preview bounded by the thumbnail size. If decoding fails, the child is
            // still added, just without an image.
            bitmap = BitmapUtils.decodeSampledBitmap(path, photoWidth * photoHeight);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // The local entry is stored as "file:" plus the path, while albumPhotoUrls holds the
        // server url at the same index.
        photoUrls.add("file:" + path);

        View photoLayout = inflater.inflate(R.layout.album_photo_layout, null);
        ImageView photoImage = (ImageView) photoLayout.findViewById(R.id.iv_photo);

        if (bitmap != null) {
            photoImage.setImageBitmap(bitmap);
        }

        photoLayout.setOnClickListener(photoClickListener);
        photoLayout.setOnLongClickListener(photoLongClickListener);

        int count = albumLayout.getChildCount();
        photoLayout.setTag(R.id.position, count - 1);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = photoMarginRight;
        albumLayout.addView(photoLayout, count - 1, lp);

        View addLayout = albumLayout.getChildAt(count);

        if (addLayout != null) {
            addLayout.setTag(R.id.position, count);
        }

        return photoImage;
    }

    /**
     * Formats the text through the inner_soliloquy_text pattern and falls back to the default text
     * when empty. An empty value leaves user.desc unchanged.
     */
    private void showSoliloquy(String soliloquy) {
        String text;
        if (!TextUtils.isEmpty(soliloquy)) {
            text = String.format(resources.getString(R.string.inner_soliloquy_text), soliloquy);
            user.desc = Uri.encode(soliloquy); // kept encoded, as getDesc decodes it
        }
        else {
            text = String.format(resources.getString(R.string.inner_soliloquy_text),
                    resources.getString(R.string.default_inner_soliloquy));
        }

        innerSoliloquyText.setText(text);
    }

    /**
     * haschild of 1 or 2 sets a first text, and a hasChildNew of 1 to 4 then overrides it. For
     * example, haschild 1 with hasChildNew 3 ends on the daughter text, while hasChildNew 0 keeps
     * the haschild text.
     */
    private void showChildren(User user) {
        if (user.haschild == 1) {
            hasChildrenText.setText(resources.getString(R.string.have));
        } else if (user.haschild == 2) {
            hasChildrenText.setText(resources.getString(R.string.not_have));
        }

        switch (user.hasChildNew) {
            case 1:
                hasChildrenText.setText(resources.getString(R.string.have_no_children));
                break;
            case 2:
                hasChildrenText.setText(resources.getString(R.string.have_son));
                break;
            case 3:
                hasChildrenText.setText(resources.getString(R.string.have_daughter));
                break;
            case 4:
                hasChildrenText.setText(resources.getString(R.string.have_both));
                break;
            default:
                break;
        }
    }

    /**
     * Province and city are joined with a space unless they are equal. ("P","C") shows "P C",
     * ("P","P") shows "P", and if only one is non-empty that one is shown. Both values are stored
     * in user even when empty, but the label only changes when there is something to show.
     */
    private void showCity(String province, String city) {
        String cityStr = "";

        if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city) && !province.equals(city)) {
            cityStr = String.format("%s %s", province, city);

        } else if (!TextUtils.isEmpty(province)) {
            cityStr = province;

        } else if (!TextUtils.isEmpty(city)) {
            cityStr = city;
        }

        user.province = province;
        user.city = city;

        if (!TextUtils.isEmpty(cityStr)) {
            cityText.setText(cityStr);
        }
    }

    /**
     * Same rules as showCity, applied to the hometown pair and its own user fields.
     */
    private void showHometown(String hometownProvince, String hometownCity) {
        String cityStr = "";

        if (!TextUtils.isEmpty(hometownProvince) && !TextUtils.isEmpty(hometownCity)
                && !hometownProvince.equals(hometownCity)) {
            cityStr = String.format("%s %s", hometownProvince, hometownCity);

        } else if (!TextUtils.isEmpty(hometownProvince)) {
            cityStr = hometownProvince;

        } else if (!TextUtils.isEmpty(hometownCity)) {
            cityStr = hometownCity;
        }

        user.hometownProvince = hometownProvince;
        user.hometownCity = hometownCity;

        if (!TextUtils.isEmpty(cityStr)) {
            hometownText.setText(cityStr);
        }
    }

    /**
     * An empty value changes neither the label nor user. Job and blood follow the same rule.
     */
    private void showNation(String nation) {
        if (!TextUtils.isEmpty(nation)) {
            nationText.setText(nation);
            user.nation = nation;
        }
    }

    /**
     * 0 means not filled in. Values up to 139 and from 201 show fixed out-of-range labels. For
     * example, 120 shows the under-140 label and 170 shows "170cm". The raw number is stored in
     * user either way.
     */
    private void showHeight(int height) {
        if (height == 0) {
            tallText.setText(resources.getString(R.string.not_write));
        } else if (height <= 139) {
            tallText.setText("少于140cm");
        } else if (height >= 201) {
            tallText.setText("大于200cm");
        } else {
            tallText.setText(String.valueOf(height) + "cm");
        }
        user.height = height;
    }

    /**
     * Same bands for weight: 0 is not written, and values up to 39 and from 101 get fixed labels.
     * For example, 65 shows "65kg".
     */
    private void showWeight(int weight) {
        if (weight == 0) {
            weightText.setText(resources.getString(R.string.not_write));
        } else if (weight <= 39) {
            weightText.setText("少于40kg");
        } else if (weight >= 101) {
            weightText.setText("大于100kg");
        } else {
            weightText.setText(String.valueOf(weight) + "kg");
        }
        user.weight = weight;
    }

    private void showJob(String job) {
        if (!TextUtils.isEmpty(job)) {
            jobText.setText(job);
            user.job = job;
        }
    }

    private void showBlood(String blood) {
        if (!TextUtils.isEmpty(blood)) {
            bloodText.setText(blood);
            user.blood = blood;
        }
    }

    /**
     * When the enum lookup yields null, the not-written text is shown. The raw code is stored in
     * user regardless. Housing, car, salary, smoke and drink follow the same pattern with their
     * own enums.
     */
    private void showEducation(int education) {
        EducationLevel educationLevel = EducationLevel.getEducation(education);
        if (educationLevel != null) {
            educationText.setText(educationLevel.getName());
        } else {
            educationText.setText(resources.getString(R.string.not_write));
        }
        user.education = education;
    }

    /**
     * A longer value is cut to its first ten characters. For example, a 19-character value is
     * shown and stored as its first 10. The row and its divider are made visible even when the
     * value is empty.
     */
    private void showMarriageTime(String marriageTime) {
        if (!TextUtils.isEmpty(marriageTime)) {
            if(marriageTime.length() > 10){
                marriageTime = marriageTime.substring(0, 10);
            }
            marriageTimeText.setText(marriageTime);
            user.variationTime = marriageTime;
        }
        marriageTimeLayout.setVisibility(View.VISIBLE);
        marriageTimeLine.setVisibility(View.VISIBLE);
    }

    private void showHousing(int housing) {
        HousingStatus housingStatus = HousingStatus.getSituation(housing);
        if (housingStatus != null) {
            hasHouseText.setText(housingStatus.getName());
        } else {
            hasHouseText.setText(resources.getString(R.string.not_write));
        }
        user.hasHouse = housing;
    }

    private void showCar(int car) {
        CarStatus carStatus = CarStatus.getCar(car);
        if (carStatus != null) {
            hasCarText.setText(carStatus.getName());
        } else {
            hasCarText.setText(resources.getString(R.string.not_write));
        }
        user.hasCar = car;
    }

    private void showSalary(int salary) {
        SalaryRange salaryRange = SalaryRange.getSalary(salary);
        if (salaryRange != null) {
            salaryText.setText(salaryRange.getName());
        } else {
            salaryText.setText(resources.getString(R.string.not_write));
        }
        user.income = salary;
    }

    private void showSmoke(int smoke) {
        SmokingHabit smokingHabit = SmokingHabit.getSmoke(smoke);
        if (smokingHabit != null) {
            smokeText.setText(smokingHabit.getName());
        } else {
            smokeText.setText(resources.getString(R.string.not_write));
        }
        user.smoke = smoke;
    }

    private void showDrink(int drink) {
        DrinkFrequency drinkFrequency = DrinkFrequency.getDrink(drink);
        if (drinkFrequency != null) {
            drinkText.setText(drinkFrequency.getName());
        } else {
            drinkText.setText(resources.getString(R.string.not_write));
        }
        user.drink = drink;
    }

    /**
     * Uses the same format pattern as the soliloquy, with the not-written text when the hobby is
     * empty.
     */
    private void showHobby(String hobby) {
        String tailorHobby;
        if (!TextUtils.isEmpty(hobby)) {
            tailorHobby = String.format(resources.getString(R.string.inner_soliloquy_text), hobby);
            user.hobby = Uri.encode(hobby); // the editor reopens with it (getHobby decodes)
        } else {
            tailorHobby = String.format(resources.getString(R.string.inner_soliloquy_text),
                    resources.getString(R.string.not_write));
        }
        hobbyText.setText(tailorHobby);
    }

    /**
     * Always restarts the load. The previous task is cancelled so only the newest result reaches
     * onUserLoaded.
     */
    private void reloadUser() {
        cancelLoadUser();

        loadUserTask = new LoadUserTask();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadUserTask.execute();
        }
        else {
            loadUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelLoadUser() {
        if (loadUserTask != null) {
            loadUserTask.cancel(true);
            loadUserTask = null;
        }
    }

    /**
     * First step of adding an album photo. path is a local image file, either the camera capture
     * or the picked image's DATA column.
     */
    private void startUploadPhoto(String path) {
        cancelUploadPhoto();

        uploadPhotoTask = new UploadPhotoTask();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            uploadPhotoTask.execute(path);
        }
        else {
            uploadPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        }
    }

    private void cancelUploadPhoto() {
        if (uploadPhotoTask != null) {
            uploadPhotoTask.cancel(true);
            uploadPhotoTask = null;
        }
    }

    /**
     * Second step: saves the full url list. Its last entry is newUrl, already appended by
     * onUploadPhotoResult.
     */
    private void startSaveAlbum(String newUrl) {
        cancelSaveAlbum();

        saveAlbumTask = new SaveAlbumTask();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            saveAlbumTask.execute(newUrl);
        }
        else {
            saveAlbumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newUrl);
        }
    }

    private void cancelSaveAlbum() {
        if (saveAlbumTask != null) {
            saveAlbumTask.cancel(true);
            saveAlbumTask = null;
        }
    }

    /**
     * position is the album index used for both url lists and the strip child.
     */
    private void startDeletePhoto(int position) {
        cancelDeletePhoto();

        deletePhotoTask = new DeletePhotoTask(position);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            deletePhotoTask.execute();
        }
        else {
            deletePhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelDeletePhoto() {
        if (deletePhotoTask != null) {
            deletePhotoTask.cancel(true);
            deletePhotoTask = null;
        }
    }

    /**
     * One dialog serves both the avatar and the album flows, and the request codes passed in
     * decide which branch onActivityResult takes. Item 0 opens the MediaStore image picker. Item 1
     * starts the camera writing into a new time-stamped .jpg.
     */
    private void showPhotoPicker(final int pickRequest, final int takeRequest) {
        CharSequence[] items = new CharSequence[] { "手机相册", "拍照" };

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0: // album
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(pickIntent, pickRequest);
                        break;

                    case 1: { // take picture
                        File filesDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");

                        if (!filesDir.exists()) {
                            filesDir.mkdirs();
                        }

                        long time = System.currentTimeMillis();
                        // cameraFile is set before the camera starts so onActivityResult can check
                        // its length. It is also saved in onSaveInstanceState.
                        cameraFile = new File(filesDir, "avatar_" + time + ".jpg");
                        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(takeIntent, takeRequest);
                        break;
                    }

                    default:
                        break;
                    }
                }
            }).create();
        dialog.show();
    }

    /**
     * Deletion only starts from the positive button. Cancel just dismisses the dialog.
     */
    private void confirmDeletePhoto(final int position) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle("提示")
            .setMessage("确定删除该图片？")
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDeletePhoto(position);
                }
            })
            .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    /**
     * Toggles base edit mode: shows or hides the arrows and switches the link between its edit and
     * finish texts.
     */
    private final View.OnClickListener baseEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!baseEditing) {
                showBaseEditViews();
                editBaseInfoText.setText(R.string.finish);
                baseEditing = true;
            } else {
                hideBaseEditViews();
                editBaseInfoText.setText(R.string.edit);
                baseEditing = false;
            }
        }
    };

    /**
     * Same toggle for the mate-condition section and its three arrows.
     */
    private final View.OnClickListener mateEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mateEditing) {
                showMateEditViews();
                editMateConditionsText.setText(R.string.finish);
                mateEditing = true;
            } else {
                hideMateEditViews();
                editMateConditionsText.setText(R.string.edit);
                mateEditing = false;
            }
        }
    };

    /**
     * Shows loading right away, since the error view is what offers this button, and then reloads.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showLoading();
            reloadUser();
        }
    };

    /**
     * Opens the city editor only in base edit mode. Every other base row uses the same gate with
     * its own editor and request code.
     */
    private final View.OnClickListener cityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyCityActivity.class);
                startActivityForResult(intent, UPDATE_CITY_REQUEST);
            }
        }
    };

    private final View.OnClickListener hometownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyHometownActivity.class);
                startActivityForResult(intent, UPDATE_HOMETOWN_REQUEST);
            }
        }
    };

    private final View.OnClickListener nationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyNationActivity.class);
                startActivityForResult(intent, UPDATE_NATION_REQUEST);
            }
        }
    };

    private final View.OnClickListener heightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyHeightActivity.class);
                startActivityForResult(intent, UPDATE_HEIGHT_REQUEST);
            }
        }
    };

    private final View.OnClickListener weightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyWeightActivity.class);
                startActivityForResult(intent, UPDATE_WEIGHT_REQUEST);
            }
        }
    };

    private final View.OnClickListener jobClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyJobActivity.class);
                startActivityForResult(intent, UPDATE_JOB_REQUEST);
            }
        }
    };

    private final View.OnClickListener bloodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyBloodActivity.class);
                startActivityForResult(intent, UPDATE_BLOOD_REQUEST);
            }
        }
    };

    private final View.OnClickListener educationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyEducationActivity.class);
                startActivityForResult(intent, UPDATE_EDUCATION_REQUEST);
            }
        }
    };

    private final View.OnClickListener marriageTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyVariationTimeActivity.class);
                startActivityForResult(intent, UPDATE_MARRIAGE_TIME_REQUEST);
            }
        }
    };

    private final View.OnClickListener hasHouseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyHousingActivity.class);
                startActivityForResult(intent, UPDATE_HOUSING_REQUEST);
            }
        }
    };

    private final View.OnClickListener hasCarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyCarActivity.class);
                startActivityForResult(intent, UPDATE_CAR_REQUEST);
            }
        }
    };

    private final View.OnClickListener salaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifySalaryActivity.class);
                startActivityForResult(intent, UPDATE_SALARY_REQUEST);
            }
        }
    };

    private final View.OnClickListener smokeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifySmokeActivity.class);
                startActivityForResult(intent, UPDATE_SMOKE_REQUEST);
            }
        }
    };

    private final View.OnClickListener drinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (baseEditing) {
                Intent intent =  new Intent(getActivity(), ModifyDrinkActivity.class);
                startActivityForResult(intent, UPDATE_DRINK_REQUEST);
            }
        }
    };

    /**
     * The hobby editor opens regardless of edit mode and receives the decoded current hobby as its
     * starting text.
     */
    private final View.OnClickListener hobbyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), ModifyHobbyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("hobby", user.getHobby());
            intent.putExtras(bundle);
            startActivityForResult(intent, UPDATE_HOBBY_REQUEST);
        }
    };

    /**
     * Mate-condition rows are gated by mateEditing instead of baseEditing.
     */
    private final View.OnClickListener otherAgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mateEditing) {
                Intent intent =  new Intent(getActivity(), ModifyOtherAgeActivity.class);
                startActivityForResult(intent, UPDATE_OTHER_AGE_REQUEST);
            }
        }
    };

    private final View.OnClickListener otherFamilyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mateEditing) {
                Intent intent =  new Intent(getActivity(), ModifyOtherFamilyActivity.class);
                startActivityForResult(intent, UPDATE_OTHER_FAMILY_REQUEST);
            }
        }
    };

    private final View.OnClickListener otherCityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mateEditing) {
                Intent intent =  new Intent(getActivity(), ModifyOtherCityActivity.class);
                startActivityForResult(intent, UPDATE_OTHER_CITY_REQUEST);
            }
        }
    };

    /**
     * Passes the avatar codes, so both picking and capturing lead through the crop.
     */
    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPhotoPicker(AVATAR_ALBUM_REQUEST, AVATAR_CAMERA_REQUEST);
        }
    };

    /**
     * Passes the decoded current text so the editor starts from it.
     */
    private final View.OnClickListener soliloquyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent =  new Intent(getActivity(), ModifyInnerSoliloquyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("inner_soliloquy", user.getDesc());
            intent.putExtras(bundle);
            startActivityForResult(intent, UPDATE_SOLILOQUY_REQUEST);
        }
    };

    /**
     * A tag equal to photoUrls.size() marks the add button; for example, with three photos the add
     * button carries 3. Any other tag opens the viewer with all urls joined by '|' and the tapped
     * index.
     */
    private final View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer position = (Integer) view.getTag(R.id.position);
            int childCount = photoUrls.size();

            if (position != childCount) {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < childCount; i++) {
                    if (i > 0) {
                        sb.append('|');
                    }

                    sb.append(photoUrls.get(i));
                }

                ImageActivity.start(getActivity(), sb.toString(), position);

            }
            else {
                // The add button allows at most 16 photos. At 16 it only shows a toast.
                if (childCount < 16) {
                    showPhotoPicker(PHOTO_ALBUM_REQUEST, PHOTO_CAMERA_REQUEST);
                }
                else {
                    showToast("最多可以上传16张图片", Toast.LENGTH_SHORT);
                }
            }
        }
    };

    /**
     * A long press on a photo asks for deletion. Returning true consumes the event.
     */
    private final View.OnLongClickListener photoLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Integer position = (Integer) view.getTag(R.id.position);
            confirmDeletePhoto(position);

            return true;
        }
    };

    /**
     * Toggles the extra-info section. setBounds is needed because setCompoundDrawables draws
     * nothing for a drawable without bounds.
     */
    private final View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Drawable drawable;
            if (moreInfoLayout.getVisibility() != View.VISIBLE) {
                moreInfoLayout.setVisibility(View.VISIBLE);
                expandText.setText(R.string.collapse_tips);
                drawable = resources.getDrawable(R.drawable.collapse_icon);
            } else {
                moreInfoLayout.setVisibility(View.GONE);
                expandText.setText(R.string.expand_tips);
                drawable = resources.getDrawable(R.drawable.expand_icon);
            }
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            expandText.setCompoundDrawables(null, null, drawable, null);
        }
    };

    /**
     * Opens the dynamic feed from the action-bar button that initViews installs.
     */
    private final View.OnClickListener dynamicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MyDynamicActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Runs for each image the loader displays. Only RoundImageView targets, such as the avatar,
     * get a blurred copy as the page background and a rounded version with a translucent white
     * border. Other targets are left as the loader set them.
     */
    private ImageLoadListener imageLoadCallback = new ImageLoadListener() {
        @Override
        public void display(String url, Bitmap bitmap, ImageView image, int position) {
            if (image != null && bitmap != null && (image instanceof RoundImageView)) {
                Bitmap bg = BitmapUtils.gaussianBlur(bitmap);
                avatarBgImage.setImageBitmap(bg);

                Bitmap round = BitmapUtils.toRoundBitmap(bitmap, 3);
                ((RoundImageView) image).setBorderOutsideColor(0x99ffffff);
                image.setImageBitmap(round);
            }
        }
    };

    /**
     * Loads the signed-in user's details on a worker thread and binds them on the main thread.
     */
    public class LoadUserTask extends AsyncTask<Void, Void, User> {
        @Override
        protected User doInBackground(Void... args) {
            return fetchUser(args);
        }

        @Override
        protected void onPostExecute(User user) {
            onUserLoaded(user);
        }

        protected User fetchUser(Void... args) {
            User user = null;

            // With no session user nothing is fetched, and the null result leads to the error
            // state.
            if (UserSession.getInstance().getUserOrDefault() != null) {
                user = ApiClient.getInstance().getUserDetail(UserSession.getInstance().getUserOrDefault().userid);
            }

            return user;
        }

        protected void onUserLoaded(User user) {
            // A cancelled task does not touch the views.
            if (!isCancelled()) {
                if (user != null) {
                    // The field is set before bindUser because the show methods write values into
                    // this.user, not into their argument.
                    PersonalDataFragment.this.user = user;
                    bindUser(user);
                    showContent();
                }
                else {
                    showError();
                }
            }
        }
    }

    /**
     * First avatar step: uploads avatarFile and, when a url comes back, chains SaveAvatarTask.
     */
    private class UploadAvatarTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected Result doInBackground(Void... args) {
            return uploadAvatar(args);
        }

        @Override
        protected void onPostExecute(Result result) {
            onUploadAvatarResult(result);
        }

        @Override
        protected void onPreExecute() {
            // The loading shown here is hidden again in onUploadAvatarResult.
            showLoadingRes(R.string.upload_avatar);
        }

        protected Result uploadAvatar(Void... args) {
            ImageUploader uploader = new ImageUploader();

            return uploader.uploadImage(avatarFile);
        }

        protected void onUploadAvatarResult(Result result) {
            if (!isCancelled()) {
                hideLoading();

                if (result != null) {
                    // Any non-null result's message is shown. Only code 200 with a url continues
                    // to the save step.
                    showToast(result.msg, Toast.LENGTH_SHORT);

                    if (result.code == 200 && !TextUtils.isEmpty(result.url)) {
                        avatarUrl = result.url;
                        startSaveAvatar(avatarUrl);
                    }
                }
                else {
                    showToastRes(R.string.upload_avatar_failed, Toast.LENGTH_SHORT);
                    // Clearing the prepared bitmaps makes a later showAvatar use the url instead
                    // of a crop that was never stored.
                    avatarBitmap = null;
                    avatarBgBitmap = null;
                }
            }
        }
    }

    /**
     * Second avatar step: stores the new url as the user's icon on the server.
     */
    private class SaveAvatarTask extends AsyncTask<String, Void, Result> {
        @Override
        protected Result doInBackground(String... args) {
            return saveAvatar(args);
        }

        @Override
        protected void onPostExecute(Result result) {
            onSaveAvatarResult(result);
        }

        protected Result saveAvatar(String... newAvatarUrl) {
            User user = UserSession.getInstance().getUserOrDefault();

            if (user != null) {
                return ApiClient.getInstance().updateIconUrl(user.userid, newAvatarUrl[0]);
            }

            return null;
        }

        protected void onSaveAvatarResult(Result result) {
            if (!isCancelled()) {
                if (result != null && result.code == 200) {
                    showToast("更新头像成功", Toast.LENGTH_SHORT);
                    // On success the session user and the stored preferences get the new url, and
                    // the bitmaps prepared in handleCropResult are put on screen.
                    User user = UserSession.getInstance().getUserOrDefault();
                    user.iconurl = avatarUrl;
                    PrefsStore.getInstance().setUser(user);

                    avatarImage.setBorderOutsideColor(0x99ffffff);
                    avatarImage.setImageBitmap(avatarBitmap);
                    avatarBgImage.setImageBitmap(avatarBgBitmap);

                }
                else {
                    showToast("更新头像失败", Toast.LENGTH_SHORT);
                    avatarBitmap = null;
                    avatarBgBitmap = null;
                }
            }
        }
    }

    /**
     * First album step: compresses the picked image into albumFile and uploads that copy.
     */
    private class UploadPhotoTask extends AsyncTask<String, Void, Result> {
        @Override
        protected Result doInBackground(String... args) {
            return uploadPhoto(args);
        }

        @Override
        protected void onPostExecute(Result result) {
            onUploadPhotoResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Loading stays up across both album steps. It is hidden in onUploadPhotoResult only
            // when the upload yields no url, and otherwise in onSaveAlbumResult.
            showLoadingRes(R.string.uploading);
        }

        protected Result uploadPhoto(String... path) {
            File filesDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");

            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }

            long time = System.currentTimeMillis();
            // albumFile is read again by onSaveAlbumResult to show the new thumbnail from disk.
            albumFile = new File(filesDir, "photo_" + time);
            BitmapUtils.compressImageFile(getActivity(), path[0], albumFile);
            ImageUploader uploader = new ImageUploader();

            return uploader.uploadImage(albumFile);
        }

        protected void onUploadPhotoResult(Result result) {
            if (!isCancelled()) {
                boolean isUploaded = false;

                if (result != null && result.code == 200) {
                    if (!TextUtils.isEmpty(result.url)) {
                        // The url is appended before saving because SaveAlbumTask sends the whole
                        // list. onSaveAlbumResult removes it again if the save fails.
                        albumPhotoUrls.add(result.url);
                        startSaveAlbum(result.url);

                        isUploaded = true;
                    }
                }

                if (!isUploaded) {
                    hideLoading();
                    showToastRes(R.string.upload_pic_failed, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Sends every server url in albumPhotoUrls, joined with '|' (for example "a|b|c"), as the
     * user's full image list.
     */
    private class SaveAlbumTask extends AsyncTask<String, Void, Result> {
        @Override
        protected Result doInBackground(String... args) {
            return saveAlbum(args);
        }

        @Override
        protected void onPostExecute(Result result) {
            onSaveAlbumResult(result);
        }

        protected Result saveAlbum(String... newUrl) {
            User user = UserSession.getInstance().getUserOrDefault();

            if (user != null) {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < albumPhotoUrls.size(); i++) {
                    if (i > 0) {
                        sb.append('|');
                    }

                    sb.append(albumPhotoUrls.get(i));
                }

                return ApiClient.getInstance().updateImage(user.userid, sb.toString());
            }

            return null;
        }

        protected void onSaveAlbumResult(Result result) {
            if (!isCancelled()) {
                hideLoading();

                if (result != null && result.code == 200) {
                    showToastRes(R.string.upload_success, Toast.LENGTH_SHORT);
                    // The strip gains its new child only after the server accepts the list, which
                    // keeps the strip, photoUrls and albumPhotoUrls the same length.
                    addPhotoView(albumFile.getAbsolutePath());

                }
                else {
                    // The new url was not saved, so it leaves the list that mirrors photoUrls.
                    albumPhotoUrls.remove(albumPhotoUrls.size() - 1);
                    showToastRes(R.string.upload_failed, Toast.LENGTH_SHORT);
                }

                // Cleared after either outcome.
                albumFile = null;
            }
        }
    }

    /**
     * Deletes one photo on the server. index is the position tag captured when the dialog was
     * confirmed.
     */
    private class DeletePhotoTask extends AsyncTask<String, Void, Result> {
        private int index;

        public DeletePhotoTask(int index) {
            this.index = index;
        }

        @Override
        protected Result doInBackground(String... args) {
            return deletePhoto(args);
        }

        @Override
        protected void onPostExecute(Result result) {
            onDeletePhotoResult(result);
        }

        @Override
        protected void onPreExecute() {
            showLoading("正在删除...");
        }

        protected Result deletePhoto(String... url) {
            User user = UserSession.getInstance().getUserOrDefault();

            if (user != null) {
                // Sends the server url at index, taken from albumPhotoUrls.
                return ApiClient.getInstance().deleteImage(user.userid, albumPhotoUrls.get(index));
            }

            return null;
        }

        protected void onDeletePhotoResult(Result result) {
            if (!isCancelled()) {
                hideLoading();

                if (result != null && result.code == 200) {
                    // On success that index leaves both lists and the strip, and every later
                    // child, including the add button, has its tag lowered by one. For example,
                    // deleting index 0 of three children leaves two children whose tags go from 1
                    // and 2 to 0 and 1.
                    albumPhotoUrls.remove(index);
                    photoUrls.remove(index);

                    albumLayout.removeViewAt(index);

                    int count = albumLayout.getChildCount();

                    for (int i = index; i < count; i++) {
                        View photoLayout = albumLayout.getChildAt(i);

                        if (photoLayout != null) {
                            int position = (int) photoLayout.getTag(R.id.position) - 1;
                            photoLayout.setTag(R.id.position, position);
                        }
                    }

                    showToast("删除成功", Toast.LENGTH_SHORT);
                }
                else {
                    showToast("删除失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
