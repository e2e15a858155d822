/*
 * Fourth and last registration step: the user picks a marriage status and a children status, both
 * kept in the shared RegisterInfo singleton, and the action-bar "完成" button then runs a chain of
 * background tasks: avatar upload, register, login and location report. Each stage starts the next
 * only when its Result has code 200. Otherwise it hides the loading indicator and shows a toast,
 * and a failed login or report also sends the user to LoginActivity. The location listener is
 * added in onCreate and removed in onDestroy, which also cancels whatever stage is still running.
 */
package com.ixbetra.du.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.app.DuApplication;
import com.ixbetra.du.app.ReportTask;
import com.ixbetra.du.app.AppManager;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.ImageUploader;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.login.LoginActivity;
import com.ixbetra.du.login.LoginTask;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.PrefsStore;

import java.io.File;

public class RegisterFamilyInfoFragment extends BaseFragment {

    private static final Logger LOG = Logger.forClass(RegisterFamilyInfoFragment.class);

    private TextView tvDivorced;
    private TextView tvWidowed;
    private TextView tvOther;

    private TextView tvHasSon;
    private TextView tvHasDaughter;
    private TextView tvHasBoth;
    private TextView tvHasNo;

    private ImageView ivDivorcedSelected;
    private ImageView ivWidowedSelected;
    private ImageView ivOtherSelected;

    private ImageView ivHasSonSelected;
    private ImageView ivHasDaughterSelected;
    private ImageView ivHasBothSelected;
    private ImageView ivHasNoSelected;

    /**
     * Each task field holds the one running instance of its stage. The start method cancels and
     * replaces it, and the cancel method nulls it, so calling cancel twice or with nothing running
     * does nothing.
     */
    private RegisterTask registerTask;
    private AvatarUploadTask avatarUploadTask;
    private LoginTask loginTask;
    private ReportTask reportTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("家庭情况(4/4)");

        // Kept in a field so onDestroy removes the same listener it added and the login callback
        // can call relocate.
        app = (DuApplication) getActivity().getApplication();
        app.addListener(locationCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_family_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the listener stops later location updates from starting a report for a fragment
        // that has been destroyed.
        app.removeListener(locationCallback);

        // Every stage is cancelled because any one of them may still be running when the screen
        // goes away.
        cancelReport();
        cancelLogin();
        cancelRegister();
        cancelAvatarUpload();
    }

    private DuApplication app;

    // Once a location is available and the user is logged in, continue with reporting it
    private DuApplication.LocationCallback locationCallback = new DuApplication.LocationCallback() {
        @Override
        public void onLocationChanged(double latitude, double longitude) {
            if (UserSession.getInstance().getUser() != null) {    
                startReport();
            }
        }
    };

    private void initViews() {
        tvDivorced = findViewById(R.id.tv_divorced);
        tvWidowed = findViewById(R.id.tv_widowed);
        tvOther = findViewById(R.id.tv_other);

        tvHasSon = findViewById(R.id.tv_has_son);
        tvHasDaughter = findViewById(R.id.tv_has_daughter);
        tvHasBoth = findViewById(R.id.tv_has_both);
        tvHasNo = findViewById(R.id.tv_has_no);

        tvDivorced.setOnClickListener(marriageDivorcedListener);
        tvWidowed.setOnClickListener(marriageWidowedListener);
        tvOther.setOnClickListener(marriageOtherListener);

        tvHasSon.setOnClickListener(childrenSonListener);
        tvHasDaughter.setOnClickListener(childrenDaughterListener);
        tvHasBoth.setOnClickListener(childrenBothListener);
        tvHasNo.setOnClickListener(childrenNoListener);

        ivDivorcedSelected = findViewById(R.id.iv_divorced_seleted);
        ivWidowedSelected = findViewById(R.id.iv_widowed_seleted);
        ivOtherSelected = findViewById(R.id.iv_other_seleted);

        ivHasSonSelected = findViewById(R.id.iv_has_son_seleted);
        ivHasDaughterSelected = findViewById(R.id.iv_has_daughter_seleted);
        ivHasBothSelected = findViewById(R.id.iv_has_both_seleted);
        ivHasNoSelected = findViewById(R.id.iv_has_no_seleted);

        // Redraws the check marks from RegisterInfo, so returning to this step shows the earlier
        // choices.
        updateMarriageViews();
        updateChildrenViews();

        // Inflated with no parent because the view is handed to the action bar as its custom view,
        // not added to this layout.
        View buttonLayout = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
        Button nextButton = (Button) buttonLayout.findViewById(R.id.button);
        
        nextButton.setText("完成");
        nextButton.setOnClickListener(finishListener);
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Gravity.RIGHT places the button at the right end of the action bar.
            actionBar.setCustomView(buttonLayout, new ActionBar.LayoutParams(Gravity.RIGHT));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    // Marriage: 1 = divorced, 2 = widowed, 3 = other
    private void updateMarriageViews() {
        // There is no default branch, so a value outside 1 to 3 leaves all three marks with the
        // visibility they already had.
        switch (RegisterInfo.getInstance().marriage) {
        case 1:
            ivDivorcedSelected.setVisibility(View.VISIBLE);
            ivWidowedSelected.setVisibility(View.GONE);
            ivOtherSelected.setVisibility(View.GONE);
            break;
        case 2:
            ivDivorcedSelected.setVisibility(View.GONE);
            ivWidowedSelected.setVisibility(View.VISIBLE);
            ivOtherSelected.setVisibility(View.GONE);
            break;
        case 3:
            ivDivorcedSelected.setVisibility(View.GONE);
            ivWidowedSelected.setVisibility(View.GONE);
            ivOtherSelected.setVisibility(View.VISIBLE);
            break;
        }
    }

    // Children: 1 = none, 2 = son, 3 = daughter, 4 = both; anything else means not chosen yet
    private void updateChildrenViews() {
        switch (RegisterInfo.getInstance().hasChildren) {
        case 1:
            ivHasSonSelected.setVisibility(View.GONE);
            ivHasDaughterSelected.setVisibility(View.GONE);
            ivHasBothSelected.setVisibility(View.GONE);
            ivHasNoSelected.setVisibility(View.VISIBLE);
            break;
        case 2:
            ivHasSonSelected.setVisibility(View.VISIBLE);
            ivHasDaughterSelected.setVisibility(View.GONE);
            ivHasBothSelected.setVisibility(View.GONE);
            ivHasNoSelected.setVisibility(View.GONE);
            break;
        case 3:
            ivHasSonSelected.setVisibility(View.GONE);
            ivHasDaughterSelected.setVisibility(View.VISIBLE);
            ivHasBothSelected.setVisibility(View.GONE);
            ivHasNoSelected.setVisibility(View.GONE);
            break;
        case 4:
            ivHasSonSelected.setVisibility(View.GONE);
            ivHasDaughterSelected.setVisibility(View.GONE);
            ivHasBothSelected.setVisibility(View.VISIBLE);
            ivHasNoSelected.setVisibility(View.GONE);
            break;
        // For example, 0 before any tap hides all four marks.
        default:
            ivHasSonSelected.setVisibility(View.GONE);
            ivHasDaughterSelected.setVisibility(View.GONE);
            ivHasBothSelected.setVisibility(View.GONE);
            ivHasNoSelected.setVisibility(View.GONE);
            break;
        }
    }

    private View.OnClickListener marriageDivorcedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The choice goes into the shared RegisterInfo before the redraw, so the marks and the
            // later register call read the same value.
            RegisterInfo.getInstance().marriage = 1;
            updateMarriageViews();
        }
    };

    private View.OnClickListener marriageWidowedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RegisterInfo.getInstance().marriage = 2;
            updateMarriageViews();
        }
    };

    private View.OnClickListener marriageOtherListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RegisterInfo.getInstance().marriage = 3;
            updateMarriageViews();
        }
    };

    private View.OnClickListener childrenSonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RegisterInfo.getInstance().hasChildren = 2;
            updateChildrenViews();
        }
    };

    private View.OnClickListener childrenDaughterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RegisterInfo.getInstance().hasChildren = 3;
            updateChildrenViews();
        }
    };

    private View.OnClickListener childrenBothListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RegisterInfo.getInstance().hasChildren = 4;
            updateChildrenViews();
        }
    };

    private View.OnClickListener childrenNoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // This "no children" option stores 1, not 4, matching the numbering in
            // updateChildrenViews.
            RegisterInfo.getInstance().hasChildren = 1;
            updateChildrenViews();
        }
    };
    
    private View.OnClickListener finishListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onFinishClicked();
        }
    };

    private void onFinishClicked() {
        // Only hasChildren is tested: 0 means no children option was tapped, so the user gets a
        // toast and no upload starts.
        if (RegisterInfo.getInstance().hasChildren == 0) {
            showToast("请先完成家庭情况", Toast.LENGTH_SHORT);
        } else {
            startAvatarUpload();
        }
    }

    // Registration chain: upload avatar -> register -> login -> report location
    private void startAvatarUpload() {
        // Cancelling first means a second tap on the button replaces the running chain instead of
        // starting a parallel one.
        cancelAvatarUpload();
        
        avatarUploadTask = new AvatarUploadTask();
        
        // From HONEYCOMB on, plain execute runs AsyncTasks one at a time on a single thread, so
        // the thread pool lets this task run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            avatarUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            avatarUploadTask.execute();
        }
    }
    
    private void cancelAvatarUpload() {
        if (avatarUploadTask != null) {
            avatarUploadTask.cancel(true);
            avatarUploadTask = null;
        }
    }

    private class AvatarUploadTask extends AsyncTask<Void, Void, Result> {
        
        @Override
        protected void onPreExecute() {
            // The loading indicator shown here stays up for the whole chain and is hidden only on
            // a failure or in the report result.
            showLoadingRes(R.string.logining);
        }
        
        @Override
        protected Result doInBackground(Void... params) {
            return uploadAvatar(params);
        }
        
        protected Result uploadAvatar(Void... params) {
            ImageUploader uploader = new ImageUploader();
            File f = new File(RegisterInfo.getInstance().avatarPath);
            // A missing avatar file returns null, which onAvatarUploadResult treats the same as a
            // failed upload.
            if (f.exists()) {
                return uploader.uploadImage(f);
            } else {
                return null;
            }
        }
        
        @Override
        protected void onPostExecute(Result result) {
            onAvatarUploadResult(result);
        }
        
        protected void onAvatarUploadResult(Result result) {
            // The result of a cancelled task is dropped so that a chain that was already stopped
            // does not move on to the next stage.
            if (isCancelled()) {
                return;
            }
            
            if (result != null) {
                if (result.code == 200) {
                    // The uploaded image URL is stored in RegisterInfo so that the register
                    // request sends it along with the other fields.
                    RegisterInfo.getInstance().iconurl = result.url;
                    startRegister();
                } else {
                    hideLoading();
                    showToast(result.msg, Toast.LENGTH_SHORT);
                }
            } else {
                hideLoading();
                showToastRes(R.string.upload_avatar_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    private void startRegister() {
        cancelRegister();

        registerTask = new RegisterTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            registerTask.execute();
        }
    }

    private void cancelRegister() {
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, Result> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Result doInBackground(Void... values) {
            return register(values);
        }

        protected Result register(Void... values) {
            // Runs on the background thread and sends the whole RegisterInfo gathered over the
            // four steps.
            return ApiClient.getInstance().register(RegisterInfo.getInstance());
        }

        @Override
        protected void onPostExecute(Result result) {
            onRegisterResult(result);
        }

        protected void onRegisterResult(Result result) {
            if (isCancelled()) {
                return;
            }

            if (result != null) {
                if (result.code == 200) {
                    // The credentials are saved to PrefsStore before logging in, so they are
                    // stored even if the login that follows fails.
                    PrefsStore.getInstance().setEmail(RegisterInfo.getInstance().email);
                    PrefsStore.getInstance().setPassword(RegisterInfo.getInstance().password);
                    startLogin(RegisterInfo.getInstance().email, RegisterInfo.getInstance().password);
                } else {
                    hideLoading();
                    showToast(result.msg, Toast.LENGTH_SHORT);
                }
            } else {
                hideLoading();
                showToastRes(R.string.regist_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    private void startLogin(String email, String password) {
        cancelLogin();

        loginTask = new LoginTask();
        // The callback is set before the task starts so that onResult is sure to reach this
        // fragment.
        loginTask.setCallback(loginCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Email and password go to LoginTask as its execute parameters, in that order.
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password);
        } else {
            loginTask.execute(email, password);
        }
    }

    private void cancelLogin() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    private LoginTask.LoginCallback loginCallback = new LoginTask.LoginCallback() {

        @Override
        public void onStart() {

        }

        @Override
        public void onResult(Result result) {
            boolean success = false;
            if (result != null) {
                if (result.code == 200) {
                    // The icon URL and sex are copied from result.userinfo into result.user before
                    // that user is saved to the session and to preferences.
                    result.user.iconurl = result.userinfo.iconurl;
                    result.user.sex = result.userinfo.sex;
                    UserSession.getInstance().setUser(result.user);
                    PrefsStore.getInstance().setUser(result.user);

                    // Without a stored location, request one; the location callback continues the flow
                    double lat = PrefsStore.getInstance().getLatitude();
                    double lng = PrefsStore.getInstance().getLongitude();
                    // Only positive coordinates count as a stored location; for example 0 and 0
                    // call relocate, and the location listener then starts the report because a
                    // user is now set.
                    if (lat > 0 && lng > 0) {
                        startReport();
                    } else {
                        app.relocate();
                    }

                    success = true;
                } else {
                    hideLoading();
                    showToast(result.msg, Toast.LENGTH_SHORT);
                }
            } else {
                hideLoading();
                showToast(getString(R.string.login_failed), Toast.LENGTH_SHORT);
            }

            // Every failure branch above leaves success false, so after its toast the user is sent
            // to the login screen.
            if (!success) {
                goToLogin();
            }
        }
    };

    private void startReport() {
        cancelReport();

        reportTask = new ReportTask();
        reportTask.setListener(reportCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            reportTask.execute();
        }
    }

    private void cancelReport() {
        if (reportTask != null) {
            reportTask.cancel(true);
            reportTask = null;
        }
    }

    private ReportTask.ResultListener reportCallback = new ReportTask.ResultListener() {

        @Override
        public void onResult(Result result) {
            boolean success = false;

            // The report is the last stage, so loading is hidden whether it succeeded or not.
            hideLoading();

            if (result != null && result.code == 200) {
                // RegisterInfo is cleared only after a successful report, then every activity is
                // finished before MainActivity starts.
                RegisterInfo.release();
                AppManager.getInstance().finishAllActivities();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                success = true;
            }

            if (!success) {
                // The user is already logged in at this point, but a failed report still shows the
                // login-failed message and goes to the login screen.
                showToast(getString(R.string.login_failed), Toast.LENGTH_SHORT);
                goToLogin();
            }
        }
    };

    private void goToLogin() {
        // Finishing all activities first leaves LoginActivity as the only screen, so Back does not
        // return to the registration steps.
        AppManager.getInstance().finishAllActivities();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    // Abort the pending chain if loading is dismissed before a user is logged in
    @Override
    protected void onLoadingDismissed() {
        // Once a user is set, dismissing the indicator leaves the chain running, so the report can
        // still finish and open MainActivity.
        if (UserSession.getInstance().getUser() == null) {
            cancelReport();
            cancelLogin();
            cancelRegister();
            cancelAvatarUpload();
        }
    }
}
