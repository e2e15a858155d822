/*
 * Second registration step: collects avatar, sex and birthday into the shared RegisterInfo
 * singleton, then moves on to AccountActivity. An avatar comes from the gallery (request 1) or the
 * camera (request 2). Both results go through onActivityResult into the system crop activity
 * (request 3), whose returned bitmap is written under the external photos directory and whose path
 * is stored in RegisterInfo. The camera target file is held in avatarFile and saved across
 * re-creation so the camera result can still find it. initViews runs after the activity is created
 * and restores values already in RegisterInfo when the user returns to this step.
 */
package com.ixbetra.du.register;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.BitmapUtils;
import com.ixbetra.du.widget.DatePickerView;
import com.ixbetra.du.widget.RoundImageView;

import java.io.File;
import java.io.IOException;

/**
 * 个人信息页.
 */
public class RegisterUserInfoFragment extends BaseFragment {

    private static final Logger logger = Logger.forClass(RegisterUserInfoFragment.class);

    private RoundImageView avatarView;      // 头像
    private ImageView sexIcon;              // 性别图标
    private TextView maleText;              // 男
    private ImageView maleSelectedIcon;     // 男被选中的图标
    private TextView femaleText;            // 女
    private ImageView femaleSelectedIcon;   // 女被选中的图标
    private LinearLayout birthdayLayout;    // 生日项
    private TextView birthdayText;          // 生日
    private DatePickerView datePicker;      // 日期选择器
    private AlertDialog dialog;             // 日期选择对话框

    /**
     * Set just before the camera is launched and read in onActivityResult for request code 2. It
     * stays null until the user chooses to take a photo.
     */
    private File avatarFile;                // 临时头像文件(拍照生成)

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes into this file, so it has to outlive a re-created activity.
        outState.putSerializable("avatarFile", avatarFile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera output file so a capture started before the activity was
            // destroyed can still be cropped. It may be null if no photo was requested.
            avatarFile = (File) savedInstanceState.getSerializable("avatarFile");
        }
        setTitle("个人资料(2/4)");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_reg_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up and wired only once the layout from onCreateView exists and the host
        // activity, whose action bar initViews uses, is created.
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes: 1 is a gallery pick, 2 is a camera capture into avatarFile, and 3 is the
        // crop result. Gallery and camera results both lead to cropImage, so an avatar passes
        // through the crop step before handleCropResult stores it.
        switch (requestCode) {
            case 1: // 相册选择
                if (intent != null) {
                    Uri uri = intent.getData();
                    cropImage(uri);
                }
                break;
            case 2:    // 拍照
                if (avatarFile != null) {
                    // An empty file means no photo data was written into it, so the placeholder is
                    // deleted instead of being cropped.
                    if (avatarFile.length() > 0) {
                        cropImage(Uri.fromFile(avatarFile));
                    } else {
                        avatarFile.delete();
                    }
                }
                break;
            case 3:    // 裁剪的结果
                // Without an intent there is no cropped bitmap, so RegisterInfo and the avatar
                // view stay unchanged.
                if (intent != null) {
                    handleCropResult(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 跳转到截图界面.
     */
    private void cropImage(Uri uri) {
        // Asks the crop activity for a 1:1 crop scaled to the avatar dimension resources, with the
        // bitmap returned inline (return-data) as the "data" extra. handleCropResult reads that
        // extra back under request code 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        int width = getResources().getDimensionPixelOffset(R.dimen.avatar_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.avatar_height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * 截图结果处理
     *
     * @param intent 裁图结果返回数据
     */
    private void handleCropResult(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The cropped bitmap arrives inline in the extras. If it is absent, nothing is saved
            // or shown.
            Bitmap bitmap = extras.getParcelable("data");
            if (bitmap != null) {
                File photoDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");
                if (!photoDir.exists()) {
                    photoDir.mkdirs();
                }

                long currentTime = System.currentTimeMillis();
                // The millisecond timestamp gives each saved crop its own name, for example
                // avatar_1700000000000, so earlier crops are not overwritten.
                File file = new File(photoDir, "avatar_" + currentTime);

                // 写到文件
                BitmapUtils.saveBitmapToFile(bitmap, file);
                // 保存本地路径到数据模型
                RegisterInfo.getInstance().avatarPath = file.getAbsolutePath();
                // 显示图片
                avatarView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 进入第三步:账号页面
     */
    private void navigateToAccount() {
        // Opens the account step as a new activity without finishing this one.
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        startActivity(intent);
    }

    /**
     * Creates the date picker first because the birthday section below pre-fills it. Each section
     * is then bound to the listeners declared later and refreshed from RegisterInfo. Finally, a
     * "next" button is placed in the action bar's custom view.
     */
    private void initViews() {
        // 生日日期选择器
        datePicker = new DatePickerView(getActivity());
        // The picker is built in code and later becomes the whole content of the birthday dialog,
        // so it fills its parent.
        datePicker.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        datePicker.setOnClickOKListener(birthdayOkListener);
        // 头像
        avatarView = findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(avatarClickListener);
        // Reloads an avatar chosen earlier. decodeSampledBitmap gets a pixel budget: a 100 by 100
        // dimension gives 10000, so the image is sampled down toward the view's size.
        if (!TextUtils.isEmpty(RegisterInfo.getInstance().avatarPath)) { // 已经有头像
            int width = getResources().getDimensionPixelOffset(R.dimen.reg_avatar_width);
            int height = getResources().getDimensionPixelOffset(R.dimen.reg_avatar_height);
            try {
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(RegisterInfo.getInstance().avatarPath, width * height);
                avatarView.setImageBitmap(bitmap);
            } catch (IOException e) {
                // A decode failure only leaves the view's default image in place.
                e.printStackTrace();
            }
        }
        // 性别
        maleText = findViewById(R.id.tv_sex_male);
        femaleText = findViewById(R.id.tv_sex_female);
        maleText.setOnClickListener(maleClickListener);
        femaleText.setOnClickListener(femaleClickListener);
        sexIcon = findViewById(R.id.iv_sex_icon);
        maleSelectedIcon = findViewById(R.id.iv_sex_male_seleted);
        femaleSelectedIcon = findViewById(R.id.iv_sex_female_seleted);
        // Applies the stored sex value before any click, so the icons match RegisterInfo when the
        // page is rebuilt.
        updateSexView();
        // 生日
        birthdayLayout = findViewById(R.id.layout_birthday);
        birthdayLayout.setOnClickListener(birthdayClickListener);
        birthdayText = findViewById(R.id.tv_birthday);
        // Seeds both the text and the picker, so reopening the dialog starts on the date chosen
        // before.
        if (!TextUtils.isEmpty(RegisterInfo.getInstance().birthday)) {
            birthdayText.setText(RegisterInfo.getInstance().birthday);
            datePicker.setDate(RegisterInfo.getInstance().birthday);
        }

        // action bar
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
        Button nextButton = (Button) customView.findViewById(R.id.button);
        nextButton.setText("下一步");
        nextButton.setOnClickListener(nextClickListener);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /** 更新性别视图 */
    private void updateSexView() {
        // Only the value 1 shows the male state. The value 2 set by the female button, and any
        // other value, show the female state.
        if (RegisterInfo.getInstance().sex == 1) {
            sexIcon.setImageResource(R.drawable.sex_male_icon);
            maleSelectedIcon.setVisibility(View.VISIBLE);
            femaleSelectedIcon.setVisibility(View.GONE);
        } else {
            sexIcon.setImageResource(R.drawable.sex_female_icon);
            maleSelectedIcon.setVisibility(View.GONE);
            femaleSelectedIcon.setVisibility(View.VISIBLE);
        }
    }

    /** 点击头像弹出相机、相册选取提示 */
    private OnClickListener avatarClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Index 0 opens the gallery and index 1 the camera; the switch below matches on that
            // index.
            final CharSequence[] items = {"手机相册", "拍照"};
            new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // 相册
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, 1);
                            break;
                        case 1: // 拍照
                            // The camera writes straight into avatarFile through EXTRA_OUTPUT, so
                            // the path is fixed and kept in the field before launch, for
                            // onActivityResult to read.
                            File photoDir = new File(Environment.getExternalStorageDirectory(), "MKED/photos");
                            if (!photoDir.exists()) {
                                photoDir.mkdirs();
                            }
                            long currentTime = System.currentTimeMillis();
                            avatarFile = new File(photoDir, "avatar_" + currentTime + ".jpg");
                            // 拍照
                            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
                            startActivityForResult(captureIntent, 2);
                            break;
                    }
                }
            }).show();
        }
    };

    /** 点击"男"按钮 */
    private OnClickListener maleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RegisterInfo.getInstance().sex = 1;
            updateSexView();
        }
    };

    /** 点击"女"按钮 */
    private OnClickListener femaleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RegisterInfo.getInstance().sex = 2;
            updateSexView();
        }
    };

    /** 点击生日 */
    private OnClickListener birthdayClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is built once and then reused, because datePicker is its content view and
            // a view can have only one parent. Later clicks just show it again.
            if (dialog == null) {
                dialog = new AlertDialog.Builder(getActivity()).setView(datePicker).create();
                // Touches outside the dialog don't close it, so a date is picked through the OK
                // button handled by birthdayOkListener.
                dialog.setCanceledOnTouchOutside(false);
            }
            dialog.show();
        }
    };

    /** 点击日期选择器的确定按钮 */
    private OnClickListener birthdayOkListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stores the chosen date. When an avatar is already saved, this moves straight to the
            // account step without the next button; with no avatar, the user stays on this page.
            RegisterInfo.getInstance().birthday = datePicker.getDate();
            birthdayText.setText(RegisterInfo.getInstance().birthday);
            dialog.dismiss();

            if (!TextUtils.isEmpty(RegisterInfo.getInstance().avatarPath)) {
                navigateToAccount();
            }
        }
    };

    /**
     * Checks the avatar first, then the birthday, and shows a toast for the first one missing.
     * With neither set, only the avatar hint appears.
     */
    private OnClickListener nextClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (TextUtils.isEmpty(RegisterInfo.getInstance().avatarPath)) {
                showToastRes(R.string.upload_avatar_tips, Toast.LENGTH_SHORT);
            } else if (TextUtils.isEmpty(RegisterInfo.getInstance().birthday)) {
                showToastRes(R.string.choose_birthday, Toast.LENGTH_SHORT);
            } else {
                navigateToAccount();
            }
        }
    };

}
