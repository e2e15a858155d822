/*
 * Sends the current user's stored location to the server on a background thread. fetchReport reads
 * the session user and the latitude and longitude saved in PrefsStore, and passes them to
 * ApiClient. It returns null when there is no user. The params are ignored. On the UI thread,
 * deliverResult passes the result to the listener, unless the task was cancelled or no listener is
 * set.
 */
package com.ixbetra.du.app;

import android.os.AsyncTask;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.pinyin.PrefsStore;

public class ReportTask extends AsyncTask<String, Integer, Result> {

  private ResultListener listener;

  @Override
  protected Result doInBackground( String... params ) {
    return fetchReport(params);
  }

  @Override
  protected void onPostExecute( Result result ) {
    deliverResult(result);
  }

  protected Result fetchReport( String... params ) {
    Result result = null;
    User user = UserSession.getInstance().getUserOrDefault();
    if( user != null ) {
      double latitude =  PrefsStore.getInstance().getLatitude();
      double longitude = PrefsStore.getInstance().getLongitude();
      result = ApiClient.getInstance().reportLocation( user.userid, 
          user.getNickname(), latitude, longitude );
    }
    return result;
  }

  protected void deliverResult( Result result ) {
    if( !isCancelled() && listener != null ) {
      listener.onResult( result );
    }
  }

  public void setListener( ResultListener listener ) {
    this.listener = listener;
  }

  public ReportTask() {
  }

  public interface ResultListener {
    
    void onResult( Result result );
    
  }

}
