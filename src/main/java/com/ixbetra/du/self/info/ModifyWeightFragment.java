/*
 * Lets the user pick a weight from 39 to 101 and saves it to the server before closing. onCreate
 * builds the options and WeightAdapter, and onActivityCreated binds it to the list view. A tap
 * stores the value in selectedWeight and starts an UpdateWeightTask, which sends the update for
 * the session user off the main thread. On a 200 result the weight goes back to the activity in an
 * Intent and the fragment closes; otherwise a toast is shown. At most one task is held, since each
 * tap and onDestroy cancel the previous one.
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
import com.ixbetra.du.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ModifyWeightFragment extends BaseFragment {
  private ListView weightListView;
  private WeightAdapter weightAdapter;
  /**
   * The one pending update, replaced on each tap and set to null by cancelUpdate.
   */
  private UpdateWeightTask updateTask;
  /* current selected weight */
  private int selectedWeight;

  // listeners

  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Stored before the request so handleResult can return it; a second tap overwrites it and
      // cancels the earlier request.
      selectedWeight = weightAdapter.getItemAt(position);
      saveWeight(selectedWeight);
    }
  };

  // implementation

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("体重");
    // load weight options
    List<Integer> weights = new ArrayList<Integer>();
    // Builds 63 values, 39 through 101; WeightAdapter labels the two ends as below 40 kg and above
    // 100 kg, but the raw 39 or 101 is what gets saved.
    for (int w = 39; w <= 101; w++) {
      weights.add(w);
    }
    weightAdapter = new WeightAdapter(getActivity(), weights);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_modify_weight, container, false);
  }

  /**
   * setupList runs here, after onCreateView, so the inflated layout is in place when the list view
   * is looked up.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setupList();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Cancelling stops onPostExecute for a running task, so a late reply cannot touch the activity
    // after the fragment is destroyed.
    cancelUpdate();
  }

  private void setupList() {
    weightListView = findViewById(R.id.lv_weight);
    weightListView.setOnItemClickListener(itemClickListener);
    weightListView.setAdapter(weightAdapter);
  }

  private void saveWeight(int weight) {
    cancelUpdate();
    updateTask = new UpdateWeightTask();
    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool keeps this
    // request from waiting behind other AsyncTasks.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      updateTask.execute(weight);
    } else {
      updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, weight);
    }
  }

  private void cancelUpdate() {
    if (updateTask != null) {
      // cancel(true) may interrupt the worker thread; clearing the field lets the next save start
      // a new task.
      updateTask.cancel(true);
      updateTask = null;
    }
  }

  private class UpdateWeightTask extends AsyncTask<Integer, Void, Result> {

    @Override protected Result doInBackground(Integer ... params) {
      return requestWeightUpdate(params);
    }

    @Override protected void onPostExecute(Result result) {
      handleResult(result);
    }

    /**
     * Runs on the background thread; params[0] is the weight passed to execute, and the user is
     * read from the session at that moment.
     */
    protected Result requestWeightUpdate(Integer ... params) {
      User user = UserSession.getInstance().getUserOrDefault();
      int weight = params[0];
      return ApiClient.getInstance().updateWeight(user.userid, weight);
    }

    protected void handleResult(Result result) {
      // A task cancelled after its reply arrived drops the result, and a null result counts as
      // failure.
      if (!isCancelled()) {
        if (result != null && result.code == 200) {
          // pass selected weight to parent
          Intent intent = new Intent();
          // The parent reads the chosen value as an int under the key "weight".
          intent.putExtra("weight", selectedWeight);
          getActivity().setResult(Activity.RESULT_CANCELED, intent);
          finish();
        } else {
          ToastUtil.show(getActivity(), "修改体重失败", Toast.LENGTH_SHORT);
        }
      }
    }

  }

}
