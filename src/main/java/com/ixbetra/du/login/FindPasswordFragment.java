/*
 * Takes an email address, asks the server to reset that account's password, and reports the
 * outcome. A click on the commit button trims the field, starts a CommitTask and hides the
 * keyboard. The task calls ApiClient.findPassword off the main thread and hands the Result to
 * showResult on the main thread. commitTask holds at most one task: commit cancels any previous
 * task before starting a new one, and onDestroy cancels whatever is still pending. A code of 200
 * closes the screen, and any other result clears the field for another try.
 */
package com.ixbetra.du.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.widget.ToastUtil;

public class FindPasswordFragment extends BaseFragment {

	private EditText emailField;
	private  Button commitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitleRes(R.string.find_password);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_find_password, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		bindViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancelling here keeps a late response from touching the views or finishing an activity
		// that is already gone.
		cancelCommit();
	}

	private void bindViews() {
		emailField = findViewById(R.id.et_email);
		commitButton = findViewById(R.id.btn_commit);

		commitButton.setOnClickListener(commitClickListener);
	}

	private View.OnClickListener commitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String email = emailField.getText().toString().trim();
			// Blank or all-space input is ignored silently, with no request and no message.
			if (!TextUtils.isEmpty(email)) {
				commit(email);
				
				InputMethodManager imm = (InputMethodManager) 
						getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
			}
		}
	};
	
	private void commit(String email) {
		cancelCommit();
		
		commitTask = new CommitTask();
		// From Honeycomb on, plain execute runs tasks one after another on a shared serial
		// executor, so the thread pool is chosen to keep this request from waiting behind other
		// tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			commitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
		} else {
			commitTask.execute(email);
		}
	}
	
	private void cancelCommit() {
		if (commitTask != null) {
			commitTask.cancel(true);
			commitTask = null;
		}
	}
	
	private CommitTask commitTask;
	
	private class CommitTask extends AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			return request(params);
		}
		
		protected Result request(String... params) {
			// Only the first parameter is read, and commit always passes exactly one email.
			String email = params[0];
			
			return ApiClient.getInstance().findPassword(email);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			showResult(result);
		}
		
		protected void showResult(Result result) {
			if (!isCancelled()) {
				if (result != null) {
					ToastUtil.show(getActivity(), result.msg, Toast.LENGTH_SHORT);
					if (result.code == 200) {
						finish();
					} else {
						// On any code other than 200 the server's msg has already been shown, and
						// the field is emptied.
						emailField.setText("");
					}
				} else {
					// A null Result gets the generic commit_failed text instead of a server
					// message.
					ToastUtil.show(getActivity(), getString(R.string.commit_failed), Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
