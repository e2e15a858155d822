/*
 * Registration step that collects an email and password, checks both locally, then asks the server
 * whether the email is taken before opening FamilyInfoActivity. Both values live in the shared
 * RegisterInfo singleton, which also acts as a cache. An email already stored there counts as
 * checked, so pressing next again with it skips the server. The stored email is cleared when a
 * check fails, is rejected or is cut short, so only an address the server confirmed stays cached.
 */
package com.ixbetra.du.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册：登录信息
 */
public class EmailFragment extends BaseFragment {
	private static final Logger log = Logger.forClass(EmailFragment.class);
	
	/**
	 * Domains offered by EmailSuggestAdapter. Each is appended to whatever the user typed before
	 * any '@'.
	 */
	private static final String[] emailSuffixes = new String[] {
		"@qq.com", "@163.com", "@126.com", "@sina.cn" 
	};
	
	private AutoCompleteTextView emailInput;
	private EditText passwordInput;
	
	private EmailCheckTask checkTask;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("登录信息(3/4)");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_account, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	public void onDestroy() {
		super.onDestroy();
		// A check cut short never passed, so the next attempt checks the email again.
		if (checkTask != null && checkTask.getStatus() != AsyncTask.Status.FINISHED) {
			RegisterInfo.getInstance().email = null;
		}
		cancelCheck();
	}
	
	private void initViews() {
		emailInput = findViewById(R.id.actv_email);
		EmailSuggestAdapter emailAdapter = new EmailSuggestAdapter(getActivity(), emailSuffixes);
		emailInput.setAdapter(emailAdapter);
		
		// Refills the fields from RegisterInfo, so values entered earlier survive leaving this
		// step and coming back.
		if (!TextUtils.isEmpty(RegisterInfo.getInstance().email)) {
			emailInput.setText(RegisterInfo.getInstance().email);
		}
		
		passwordInput = findViewById(R.id.et_password);
		if (!TextUtils.isEmpty(RegisterInfo.getInstance().password)) {
			passwordInput.setText(RegisterInfo.getInstance().password);
		}
		
		// 设置ActionBar
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
		// 设置按钮文字
		Button btn = (Button) view.findViewById(R.id.button);
		btn.setText("下一步");
		// 设置点击事件
		btn.setOnClickListener(nextClickListener);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(view, new ActionBar.LayoutParams(Gravity.RIGHT));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}
	
	private boolean isValidEmail(String email) {
		String emailPattern = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
		Pattern pattern = Pattern.compile(emailPattern);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	// 密码只允许字母和数字
	private boolean isValidPassword(String password) {
		// Anchored at both ends, so one space or symbol anywhere rejects the whole password.
		// Length is checked by the caller.
		String passwordPattern = "^[a-zA-Z0-9]+$";
		Pattern pattern = Pattern.compile(passwordPattern);
		Matcher matcher = pattern.matcher(password);
		return matcher.matches();
	}
	
	private void checkEmail(String email) {
		// Cancels any earlier check so only the latest email's result is acted on. From Honeycomb
		// on, execute() would run serially, so the thread pool is named.
		cancelCheck();
		
		checkTask = new EmailCheckTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
		} else {
			checkTask.execute(email);
		}
	}
	
	private void cancelCheck() {
		if (checkTask != null) {
			checkTask.cancel(true);
			checkTask = null;
		}
	}
	
	private void goToFamilyInfo() {
		Intent intent = new Intent(getActivity(), FamilyInfoActivity.class);
		startActivity(intent);
	}
	
	private class EmailCheckTask extends AsyncTask<String, Void, Result> {
		/**
		 * Shows the loading indicator, which handleCheckResult hides once the result arrives.
		 */
		protected void onPreExecute() {
			showLoadingRes(R.string.check_user_exist);
		}
		
		protected void onPostExecute(Result result) {
			handleCheckResult(result);
		}
		
		protected Result checkInBackground(String... params) {
			return ApiClient.getInstance().checkEmailExists(params[0]);
		}
		
		@Override
		protected Result doInBackground(String... params) {
			return checkInBackground(params);
		}
		
		/**
		 * Only code 200 with isExist false moves on. Any other code, or an existing account,
		 * clears the cached email and shows user_exist. A null result clears it and shows the
		 * network error.
		 */
		protected void handleCheckResult(Result result) {
			if (isCancelled()) {
				return;
			}
			
			hideLoading();
			if (result != null) {
				if (result.code == 200
						&& !result.isExist) {
					goToFamilyInfo();
				} else {
					RegisterInfo.getInstance().email = null;
					showToastRes(R.string.user_exist, Toast.LENGTH_SHORT);
				}
			} else {
				RegisterInfo.getInstance().email = null;
				showToastRes(R.string.network_error_tips, Toast.LENGTH_SHORT);
			}
		}
	}
	
	// 下一步监听
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		// Checks run in order: email present, email format, password present, length 6 to 20 after
		// trimming, then letters and digits only. The first failure shows its toast and stops.
		// Example: a 5-character password stops at password_too_short even if it holds symbols.
		public void onClick(View v) {
			String email = emailInput.getText()
					.toString()
					.trim();
			if (TextUtils.isEmpty(email)) {
				showToastRes(R.string.input_email, Toast.LENGTH_SHORT);
				return;
			} else if (!isValidEmail(email)) {
				showToastRes(R.string.wrong_email_format, Toast.LENGTH_SHORT);
				return;
			}
			
			String password = passwordInput.getText()
					.toString()
					.trim();
			if (TextUtils.isEmpty(password)) {
				showToastRes(R.string.input_password01, Toast.LENGTH_SHORT);
				return;
			} else if (password.length() < 6) {
				showToastRes(R.string.password_too_short, Toast.LENGTH_SHORT);
				return;
			} else if (password.length() > 20) {
				showToastRes(R.string.password_too_long, Toast.LENGTH_SHORT);
				return;
			} else if (!isValidPassword(password)) {
				showToastRes(R.string.invalid_password, Toast.LENGTH_SHORT);
				return;
			}
			
			// The password is stored before the email check, so it is kept even if the check
			// fails.
			RegisterInfo.getInstance().password = password;
			// An email equal to the cached one already passed the check, so the server is skipped.
			// A new email is cached now and cleared again by handleCheckResult if it does not
			// pass.
			if (email.equals(RegisterInfo.getInstance().email)) {
				goToFamilyInfo();
			} else {
				RegisterInfo.getInstance().email = email;
				checkEmail(email);
			}
		}
	};
}
