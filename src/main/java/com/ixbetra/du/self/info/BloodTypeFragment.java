/*
 * Lets the user pick a blood type from a fixed list and saves it to the server before closing.
 * onCreate builds the adapter from ProfileOptions.bloodTypes, and onActivityCreated binds it to
 * the list view. A tap stores the choice in selectedBloodType and starts an UpdateBloodTask, which
 * sends the update for the session user off the main thread. On a 200 result the task hands
 * selectedBloodType back to the activity in an Intent and closes; otherwise it shows a toast. At
 * most one task is held, since each new tap and onDestroy cancel the previous one.
 */
package com.ixbetra.du.self.info;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.profile.ProfileOptions;
import com.ixbetra.du.widget.ToastUtil;

import java.util.Arrays;

public class BloodTypeFragment extends BaseFragment {
  private ListView bloodListView;
  private StringListAdapter bloodAdapter;
  /**
   * The one pending update, replaced on each tap and set to null by cancelUpdate.
   */
  private UpdateBloodTask updateTask;
  /* current selected blood type */
  private String selectedBloodType;

  // listeners

  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    // The choice is stored before the request so handleResult can return it; a second tap
    // overwrites it and cancels the earlier request.
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      selectedBloodType = bloodAdapter.getItemAt(position);
      saveBloodType(selectedBloodType);
    }
  };

  // implementation

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("血型");
    // load blood types
    bloodAdapter = new StringListAdapter(getActivity(),
      Arrays.asList(ProfileOptions.bloodTypes));
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_modify_blood, container, false);
  }

  /**
   * setupList runs here, after onCreateView, so the layout inflated there is in place when the
   * list view is looked up.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setupList();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling here means onPostExecute is not called for a task still running, so a late reply
    // cannot call getActivity or finish after the fragment is destroyed.
    cancelUpdate();
  }

  private void setupList() {
    bloodListView = findViewById(R.id.lv_blood);
    bloodListView.setOnItemClickListener(itemClickListener);
    bloodListView.setAdapter(bloodAdapter);
  }

  private void saveBloodType(String blood) {
    cancelUpdate();
    updateTask = new UpdateBloodTask();
    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool keeps this
    // request from queuing behind other AsyncTasks.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      updateTask.execute(blood);
    } else {
      updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, blood);
    }
  }

  private void cancelUpdate() {
    if (updateTask != null) {
      // cancel(true) may interrupt the worker thread; the field is cleared so the next save starts
      // a new task.
      updateTask.cancel(true);
      updateTask = null;
    }
  }

  private class UpdateBloodTask extends AsyncTask<String, Void, Result> {

    @Override protected Result doInBackground(String ... params) {
      return requestBloodUpdate(params);
    }

    @Override protected void onPostExecute(Result result) {
      handleResult(result);
    }

    /**
     * Runs on the background thread; params[0] is the blood type passed to execute, and the user
     * is read from the session at that moment.
     */
    protected Result requestBloodUpdate(String ... params) {
      User user = UserSession.getInstance().getUserOrDefault();
      String blood = params[0];
      return ApiClient.getInstance().updateBlood(user.userid, blood);
    }

    protected void handleResult(Result result) {
      // A task cancelled after its reply arrived drops the result, and a null result counts as
      // failure.
      if (!isCancelled()) {
        if (result != null && result.code == 200) {
          // pass selected blood to parent
          Intent intent = new Intent();
          // The parent reads the chosen value under the key "blood".
          intent.putExtra("blood", selectedBloodType);
          getActivity().setResult(Activity.RESULT_CANCELED, intent);
          finish();
        } else {
          ToastUtil.show(getActivity(), "选择血型失败", Toast.LENGTH_SHORT);
        }
      }
    }

  }

}
