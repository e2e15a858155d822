/*
 * Edits a free-text description. The current text arrives in the "inner_soliloquy" argument and
 * fills the edit box, and a "保存" button placed in the action bar saves it. Saving trims the text
 * and rejects empty input with a toast. Text that matches the last known value finishes without a
 * request; other text is sent with updateDescription. The soliloquy field is shared: the click
 * listener sets it before the request, and the task returns it as the result extra on a 200 result
 * or clears it on failure.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.widget.ToastUtil;

public class InnerSoliloquyFragment extends BaseFragment {
	private EditText editText;
	
	/**
	 * Holds the newest save request; submitSoliloquy and onDestroy cancel it before it is replaced
	 * or left behind.
	 */
	private SoliloquyUpdateTask updateTask;
	
	/**
	 * Holds the last text known to be saved or being saved; the listener compares input against it
	 * to skip unchanged saves.
	 */
	private String soliloquy;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// getArguments() must be non-null here. A missing key leaves soliloquy null, so the box
		// starts empty and any non-empty input counts as a change.
		soliloquy = arguments.getString("inner_soliloquy");

		setTitle("内心独白");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_inner_soliloquy, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTask();
	}
	
	private void initViews() {
		editText = findViewById(R.id.et_inner_soliloquy);
		// A null or empty value leaves the layout's own initial text in the box.
		if(!TextUtils.isEmpty(soliloquy)) {
			editText.setText(soliloquy);
		}
		// Inflated without a parent because the action bar receives it as a custom view with its
		// own layout params.
		View customView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
		Button button = (Button) customView.findViewById(R.id.button);
		button.setText("保存");
		button.setOnClickListener(saveClickListener);
		ActionBar actionBar = getActionBar();
		// Without an action bar the save button is never attached, so nothing on this screen
		// triggers a save.
		if (actionBar != null) {
			actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}
	
	private OnClickListener saveClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Trimming makes all-space input count as empty, and makes "hi " equal to a stored
			// "hi".
			String text = editText.getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				// Unchanged text skips the request. For example, an argument of "hi" and a box
				// holding " hi" finishes at once.
				if (!text.equals(soliloquy)) {
					// Set before the request starts so handleResult returns exactly the text that
					// was sent.
					soliloquy = text;
					submitSoliloquy(soliloquy);
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				} else {
					finish();
				}
			} else {
				showToast("请输入您的内心独白", Toast.LENGTH_SHORT);
			}
		}
	};
	
	private void submitSoliloquy(String soliloquy) {
		cancelTask();
		updateTask = new SoliloquyUpdateTask();
		// Before Honeycomb, execute already used a pool; later, execute is serial, so the thread
		// pool is named to keep this save from waiting on other tasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			updateTask.execute(soliloquy);
		} else {
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, soliloquy);
		}
	}
	
	private void cancelTask() {
		if (updateTask != null) {
			// After cancel, onPostExecute is not called, so a replaced save cannot finish the
			// screen or reset soliloquy.
			updateTask.cancel(true);
			updateTask = null;
		}
	}
	
	private class SoliloquyUpdateTask extends AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			return updateSoliloquy(params);
		}

		protected Result updateSoliloquy(String... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// params[0] is the trimmed, non-empty text from the listener.
			return ApiClient.getInstance().updateDescription(user.userid, params[0]);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected void handleResult(Result result) {
			if (!isCancelled()) {
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					// The extra uses the same key as the incoming argument, so the caller can read
					// the new text back under the key it sent.
					data.putExtra("inner_soliloquy", soliloquy);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					// The text was not saved, so the next tap sends it again.
					soliloquy = null;
					ToastUtil.show(getActivity(), "保存失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
