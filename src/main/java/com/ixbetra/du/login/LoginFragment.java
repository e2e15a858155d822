/*
 * Signs a user in and, once the server accepts the credentials, reports the device location before
 * opening the main screen. A login click starts a LoginTask whose callback shows a loading message
 * and stores the returned user in UserSession and PrefsStore. It then either starts a ReportTask
 * at once, when a saved location exists, or asks the application to relocate and waits for
 * locationListener. Only a successful report saves the credentials, opens MainActivity and
 * finishes the screen. Every failure hides the loading message and shows a toast. loginTask and
 * reportTask each hold at most one running task, and the location listener lives from onCreate
 * until destroy or back.
 */
package com.ixbetra.du.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.BaseFragmentActivity;
import com.ixbetra.du.MainActivity;
import com.ixbetra.du.R;
import com.ixbetra.du.app.DuApplication;
import com.ixbetra.du.app.ReportTask;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.register.UserNameActivity;
import com.ixbetra.du.widget.ToastUtil;

public class LoginFragment extends BaseFragment implements BaseFragmentActivity.BackHandler {
	private static final Logger LOG = Logger.forClass(LoginFragment.class);

	private EditText usernameField;
	private  EditText passwordField;
	private Button registerButton;
	private Button loginButton;
	private	Button findPasswordButton;
	
	private DuApplication app;
	
	/**
	 * Trimmed credentials from the last login click. The report listener saves these values, not
	 * the current field text, once the whole sign-in succeeds.
	 */
	private String account;
	private String password;
	/**
	 * True after a login found no saved location and asked the application to relocate. Only then
	 * does a location change start the report.
	 */
	private boolean relocating;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((BaseFragmentActivity) getActivity()).setBackHandler(this);
		
		app = (DuApplication) getActivity().getApplication();
		// The listener stays registered for the fragment's whole life, so onDestroy and handleBack
		// both remove it and cancel both tasks.
		app.addListener(locationListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_login, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		app.removeListener(locationListener);
		cancelReport();
		cancelLogin();
	}

	@Override
	public boolean handleBack() {
		app.removeListener(locationListener);
		cancelReport();
		cancelLogin();
		
		// Besides the cleanup also done in onDestroy, Back here calls the application's
		// onTerminate and returns true.
		getActivity().getApplication().onTerminate();
		
		return true;
	}
	
	private void initViews() {
		usernameField = findViewById(R.id.et_email);
		passwordField = findViewById(R.id.et_password);
		
		// Fields are prefilled from the stored email and from RegisterInfo's password, each only
		// when non-empty.
		String username = PrefsStore.getInstance().getEmail();
		if (!TextUtils.isEmpty(username)) {
			usernameField.setText(username);
		}
		String password = RegisterInfo.getInstance().password;
		if (!TextUtils.isEmpty(password)) {
			passwordField.setText(password);
		}
			
		registerButton = findViewById(R.id.btn_register);
		loginButton = findViewById(R.id.btn_login);
		findPasswordButton = findViewById(R.id.btn_find_password);
		
		registerButton.setOnClickListener(registerClickListener);
		loginButton.setOnClickListener(loginClickListener);
		findPasswordButton.setOnClickListener(findPasswordClickListener);
	}

	private View.OnClickListener registerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), UserNameActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener findPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), FindPasswordActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			account = usernameField.getText().toString().trim();
			password = passwordField.getText().toString().trim();
			
			// Both values must be non-empty after trimming. Otherwise no task starts and a hint
			// toast is shown.
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
				login(account, password);
			} else {
				ToastUtil.show(getActivity(), getString(R.string.account_or_password_is_null), Toast.LENGTH_SHORT);
			}
		}
	};

	private void login(String account, String password) {
		cancelLogin();
		
		loginTask = new LoginTask();
		// The callback must be set before execute, because onPreExecute fires onStart and runs
		// inside that call on this thread.
		loginTask.setCallback(loginListener);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, password);
		} else {
			loginTask.execute(account, password);
		}
	}

	private void cancelLogin() {
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
	}

	private LoginTask loginTask;
	private LoginTask.LoginCallback loginListener = new LoginTask.LoginCallback() {
		@Override
		public void onStart() {
			showLogging();
		}
		
		@Override
		public void onResult(Result result) {
			if (result != null) {
				if (result.code == 200) {
					// The login response carries the icon URL and sex in userinfo. They are copied
					// onto user before storing, so the session and the preferences hold one
					// complete object.
					result.user.iconurl = result.userinfo.iconurl;
					result.user.sex = result.userinfo.sex;
					UserSession.getInstance().setUser(result.user);
					PrefsStore.getInstance().setUser(result.user);
					
					double latitude = PrefsStore.getInstance().getLatitude();
					double longitude = PrefsStore.getInstance().getLongitude();
					// Both coordinates must be strictly positive to count as a saved location. For
					// example, a latitude of -33.9 or 0 sends the flow to relocate instead.
					if (latitude > 0 && longitude > 0) {
						startReport();
					} else {
						relocating = true;
						// The loading message stays visible here, and locationListener starts the
						// report when a new fix arrives.
						app.relocate();
					}
				} else {
					// A rejected login shows the server's msg, and the report step is skipped.
					hideLoading();
					
					showToast(result.msg, Toast.LENGTH_SHORT);
				}
			} else {
				hideLoading();
				
				showToast(getString(R.string.login_failed), Toast.LENGTH_SHORT);
			}
		}
	};

	private void startReport() {
		// Any report still running is cancelled first, so a repeated trigger replaces a report
		// rather than adding a second one.
		cancelReport();
		
		reportTask = new ReportTask();
		reportTask.setListener(reportListener);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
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
	
	private ReportTask reportTask;
	private ReportTask.ResultListener reportListener = new ReportTask.ResultListener() {
		@Override
		public void onResult(Result result) {
			hideLoading();
			
			boolean isLoginSuccess = false;
			if (result != null) {
				if (result.code == 200) {
					isLoginSuccess = true;
					
					// Credentials are persisted only after both login and report succeed, using
					// the values captured at click time.
					PrefsStore.getInstance().setEmail(account);
					PrefsStore.getInstance().setPassword(password);
					RegisterInfo.release();
					
					Intent intent = new Intent(getActivity(), MainActivity.class);
					startActivity(intent);
					
					finish();
				}
			}
			
			// Any report outcome other than code 200, including a null Result, ends with the
			// generic login_failed toast, and the user stays on this screen.
			if (!isLoginSuccess) {
				showToast(getString(R.string.login_failed), Toast.LENGTH_SHORT);
			}
		}

	};

	private void showLogging() {
		showLoadingRes(R.string.logining);
	}

	private DuApplication.LocationCallback locationListener = new DuApplication.LocationCallback() {
		@Override
		public void onLocationChanged(double latitude, double longitude) {
			// Both checks are needed: relocating limits this to the no-location path, and a
			// session user shows the login already succeeded. relocating is only ever set to true
			// in this class, so every later fix restarts the report through startReport.
			if (relocating && UserSession.getInstance().getUser() != null) {
				startReport();
			}
		}
	};
}
