/*
 * Lets the signed-in user change their password. A click handler checks the three input fields in
 * turn, then passes the old and new passwords to a background task that calls the password-change
 * API for the session user. The result comes back on the main thread: success saves the new
 * password locally and closes the screen, and failure clears the fields. Only one task is kept in
 * modifyTask, and starting a new request or destroying the fragment cancels the previous one.
 */
package com.ixbetra.du.self.setup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.login.FindPasswordActivity;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.widget.ToastUtil;

public class ModifyPasswordFragment extends BaseFragment {
	private static final Logger LOG = Logger.forClass(ModifyPasswordFragment.class);
	private EditText etOldPassword;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	private RelativeLayout forgetPasswordLayout;
	private Button modifyButton;
	/**
	 * The request in flight, or null; it is replaced on each submit and cleared by
	 * cancelModifyTask.
	 */
	private ModifyPasswordTask modifyTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("密码修改");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_password, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling here makes isCancelled() true, so a response that arrives after the fragment
		// is gone neither touches its views nor finishes the screen.
		cancelModifyTask();
	}

	private void initViews() {
		etOldPassword = findViewById(R.id.et_old_password);
		etNewPassword = findViewById(R.id.et_new_password);
		etConfirmPassword = findViewById(R.id.et_confirm_new_password);
		
		forgetPasswordLayout = findViewById(R.id.layout_forget_password);
		forgetPasswordLayout.setOnClickListener(forgetPasswordListener);
		
		modifyButton = findViewById(R.id.btn_modify);
		modifyButton.setOnClickListener(modifyListener);
	}
	
	private View.OnClickListener forgetPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), FindPasswordActivity.class);
			getActivity().startActivity(intent);
		}
	};
	
	private View.OnClickListener modifyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order and stop at the first failure with one toast. The old, new and
			// repeated passwords must be non-empty after trimming, the two new entries must match,
			// and the new one needs at least 6 characters, so " abc12 " trims to 5 and is rejected
			// while "abc123" passes.
			String oldPassword = etOldPassword.getText().toString().trim();
			if(TextUtils.isEmpty(oldPassword)){
				showToast("请输入旧密码", Toast.LENGTH_SHORT);
				return ;
			}
			
			String newPassword = etNewPassword.getText().toString().trim();
			if(TextUtils.isEmpty(newPassword)){
				showToast("请输入新密码", Toast.LENGTH_SHORT);
				return ;
			}
			
			String confirmPassword = etConfirmPassword.getText().toString().trim();
			if(TextUtils.isEmpty(confirmPassword)){
				showToast("请重复输入新密码", Toast.LENGTH_SHORT);
				return ;
			}
			if(!newPassword.equals(confirmPassword)){
				showToast("两次输入的新密码不一致，请重新输入", Toast.LENGTH_SHORT);
				return ;
			}
			if(newPassword.length() < 6){
				showToast("新密码不能少于6位，请重新输入", Toast.LENGTH_SHORT);
				return ;
			}
			
			modifyPassword(oldPassword, newPassword);
		}
	};
	
	private void modifyPassword(String oldPassword, String newPassword) {
		// Drops any request still running, so two responses cannot both update the screen.
		cancelModifyTask();
		
		modifyTask = new ModifyPasswordTask();
		// From API level 11, AsyncTask.execute runs tasks one at a time on a shared serial
		// executor, and the thread pool lets this request run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			modifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldPassword, newPassword);
		else
			modifyTask.execute(oldPassword, newPassword);
	}
	
	private void cancelModifyTask() {
		if(modifyTask != null){
			modifyTask.cancel(true);
			modifyTask = null;
		}
	}
	
	private class ModifyPasswordTask extends AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			return requestModify(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleModifyResult(result);
		}
		
		protected Result requestModify(String... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// params[0] is the old password and params[1] the new one, in the order modifyPassword
			// passes them; the account is identified by the session user's email and nickname.
			return ApiClient.getInstance().changePassword(user.email, user.getNickname(), params[0], params[1]);
		}
		
		/**
		 * Code 200 shows the server message, stores the trimmed new-password field through
		 * PrefsStore (where DuService's autoLogin reads the password) and finishes the screen. Any
		 * other code shows the message and empties all three fields, and a null result shows the
		 * generic modify_failed string.
		 */
		protected void handleModifyResult(Result result) {
			if(isCancelled()) return ;
			
			if(result != null){
				ToastUtil.show(getActivity(), result.msg, Toast.LENGTH_SHORT);
				if(result.code == 200) {  // 修改成功
					PrefsStore.getInstance().setPassword(etNewPassword.getText().toString().trim());
					finish();
				} else {  // 修改失败
					etOldPassword.setText("");
					etNewPassword.setText("");
					etConfirmPassword.setText("");
				}
			} else {
				ToastUtil.show(getActivity(), getString(R.string.modify_failed), Toast.LENGTH_SHORT);
			}
		}
	}
}
