/*
 * Edits the user's free-text hobby. The value from the arguments Bundle prefills an EditText, and
 * a Save button placed in the action bar triggers checking and upload through
 * ApiClient.updateHobby. The field hobby holds the last text taken as current. The save listener
 * compares the trimmed input with it, closes the page if nothing changed, and otherwise stores the
 * new text and starts UpdateHobbyTask. On code 200 the task returns the text under "hobby" and
 * finishes; on failure it shows a toast.
 */
package com.ixbetra.du.self.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.widget.ToastUtil;

/**
 * 设置兴趣爱好页
 */
public class ModifyHobbyFragment extends BaseFragment {
	private EditText hobbyInput;// 兴趣爱好输入框
	private UpdateHobbyTask task;// 提交兴趣爱好任务

	/**
	 * Starts as the argument value and is replaced by the input just before each submit.
	 * handleResult puts it into the returned Intent.
	 */
	private String hobby;// 兴趣爱好

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must return a Bundle here, so the caller has to pass one. A missing
		// "hobby" key leaves the field null.
		Bundle args = getArguments();
		hobby = args.getString("hobby");
		setTitleRes(R.string.hobby);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_modify_hobby, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTask();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		hobbyInput = findViewById(R.id.et_hobby);
		// A null or empty hobby leaves the input blank.
		if (!TextUtils.isEmpty(hobby)) {
			hobbyInput.setText(hobby);
		}

		// Inflated with no parent because the view is handed to the action bar, which receives its
		// own LayoutParams below.
		View customView = LayoutInflater.from(getActivity()).inflate(
				R.layout.menu_button, null);
		Button button = (Button) customView.findViewById(R.id.button);
		button.setText("保存");
		button.setOnClickListener(saveClickListener);
		ActionBar actionBar = getActionBar();
		// When there is no action bar, the Save button is not shown at all.
		if (actionBar != null) {
			actionBar.setCustomView(customView, new ActionBar.LayoutParams(
					Gravity.RIGHT));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	/**
	 * 保存按钮点击监听器
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Trimming means input made only of spaces counts as empty and gets the toast.
			String hobbyStr = hobbyInput.getText().toString().trim();
			if (!TextUtils.isEmpty(hobbyStr)) {
				// Text equal to the stored value closes the page without a request and without
				// setting a result.
				if (!hobbyStr.equals(ModifyHobbyFragment.this.hobby)) {
					// The field is updated before the request, so handleResult returns this new
					// text on success.
					ModifyHobbyFragment.this.hobby = hobbyStr;
					submitHobby(hobby);
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(hobbyInput.getWindowToken(), 0);
				} else {
					finish();
				}
			} else {
				showToast("请输入您的兴趣爱好", Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * 提交兴趣爱好
	 */
	private void submitHobby(String hobby) {
		// Any earlier save is cancelled first, so only the latest text can reach handleResult.
		cancelTask();
		task = new UpdateHobbyTask();
		// executeOnExecutor exists only from Honeycomb. On later versions the thread pool is named
		// explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(hobby);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hobby);
		}
	}

	/**
	 * 停止未完成的任务
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * 提交兴趣爱好的异步任务
	 */
	private class UpdateHobbyTask extends AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			return requestHobby(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected Result requestHobby(String... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// params[0] is the trimmed text passed in by submitHobby.
			return ApiClient.getInstance().updateHobby(user.userid, params[0]);
		}

		protected void handleResult(Result result) {
			// A cancelled task neither returns the text nor shows a toast.
			if (!isCancelled()) {
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("hobby", hobby);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					// The text was not saved, so the next tap sends it again.
					hobby = null;
					ToastUtil.show(getActivity(), "保存失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
