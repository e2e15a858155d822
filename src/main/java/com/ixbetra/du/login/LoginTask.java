/*
 * Runs a login request off the main thread and reports its start and outcome through a
 * LoginCallback. onPreExecute fires onStart on the calling thread. doInBackground calls
 * ApiClient.login with the username, the password and the rememberMe flag. onPostExecute passes
 * the Result on unless the task was cancelled or has no callback.
 */
package com.ixbetra.du.login;

import android.os.AsyncTask;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.Result;

public class LoginTask extends AsyncTask<String, Void, Result> {
	
	/**
	 * Defaults to true and is sent with every request unless it is changed before execute.
	 */
	private boolean rememberMe = true;
	public void setRememberMe(boolean remember) {
		rememberMe = remember;
	}

	public interface LoginCallback {
		public void onStart();
		public void onResult(Result result);
	}
	
	@Override
	protected Result doInBackground(String... params) {
		return requestLogin(params);
	}
	
	@Override
	protected void onPostExecute(Result result) {
		 deliverResult(result);
	}
	
	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onStart();
		}
	}
	
	protected Result requestLogin(String... params) {
		// Expects the order that login passes, username first and password second, and needs at
		// least two parameters.
		String username = params[0];
		String password = params[1];
		
		return ApiClient.getInstance().login(username, password, rememberMe);
	}
	
	protected void deliverResult(Result result) {
		if (!isCancelled() && callback != null) {
			callback.onResult(result);
		}
	}
	
	private LoginCallback callback;
	public void setCallback(LoginCallback callback) {
		this.callback = callback;
	}
}
