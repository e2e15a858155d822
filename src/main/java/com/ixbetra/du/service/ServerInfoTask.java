/*
 * Looks up the IM server address for the session user in the background and delivers it to a
 * callback on the main thread. The caller sets the callback before executing. The result is null
 * when no user is available, and nothing is delivered without a callback.
 */
package com.ixbetra.du.service;

import android.os.AsyncTask;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.ServerInfo;
import com.ixbetra.du.data.model.User;

public class ServerInfoTask extends AsyncTask<Void, Void, ServerInfo> {
	private ServerInfoCallback callback;
	
	@Override
	protected ServerInfo doInBackground(Void... params) {
		return queryServerInfo(params);
	}
	
	@Override
	protected void onPostExecute(ServerInfo serverInfo) {
		notifyResult(serverInfo);
	}
	
	protected ServerInfo queryServerInfo(Void... params) {
		User user = UserSession.getInstance().getUserOrDefault();
		ServerInfo result = null;
		if(user != null){
			result = ApiClient.getInstance().getServerInfo(user.userid);
		}
		return result;
	}
	
	protected void notifyResult(final ServerInfo serverInfo) {
		// Cancelling the task stops delivery even when the request has already finished.
		if(!isCancelled() && callback != null){
			callback.onServerInfo(serverInfo);
		}
	}
	
	public void setCallback(ServerInfoCallback callback) {
		this.callback = callback;
	}
	
	public interface ServerInfoCallback {
		void onServerInfo(ServerInfo serverInfo);
	}
}
