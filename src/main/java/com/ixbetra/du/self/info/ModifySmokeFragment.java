/*
 * Lets the user choose a smoking habit from a list and saves it to the server. The adapter lists
 * every SmokingHabit constant in declaration order. Tapping a row stores its index in
 * selectedSmoke and starts a SaveSmokeTask, after cancelling any task still pending. The task
 * sends the index with ApiClient.updateSmoke for the session user. A 200 result puts the index
 * under "smoke" in the activity result and finishes; any other outcome shows a toast and keeps the
 * screen open. onDestroy cancels an unfinished save.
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
import com.ixbetra.du.profile.SmokingHabit;
import com.ixbetra.du.widget.ToastUtil;

import java.util.Arrays;

public class ModifySmokeFragment extends BaseFragment {
    
    private ListView smokeList;
    private SmokingHabitAdapter smokeAdapter;
    
    /**
     * This holds the index of the most recent tap. The success branch reads it when the request
     * completes, not when it starts.
     */
    private int selectedSmoke;
    
    private SaveSmokeTask saveTask;
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedSmoke = smokeAdapter.getItemAt(position).getIndex();
            saveSmoke(selectedSmoke);
        }
        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("是否抽烟");
        // Building the adapter from values() means row positions follow the enum's declaration
        // order.
        smokeAdapter = new SmokingHabitAdapter(getActivity(), Arrays.asList(SmokingHabit.values()));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modify_smoke, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // lv_smoke can only be found once onCreateView has returned the inflated layout, so setup
        // waits for this callback.
        initListView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This stops the task so that its completion cannot touch an activity that is being
        // destroyed.
        cancelSave();
    }
    
    private void initListView() {
        smokeList = findViewById(R.id.lv_smoke);
        smokeList.setOnItemClickListener(itemClickListener);
        smokeList.setAdapter(smokeAdapter);
    }
    
    private void saveSmoke(int smoke) {
        // The previous task is cancelled first, so that two quick taps produce one outcome rather
        // than two competing results.
        cancelSave();
        saveTask = new SaveSmokeTask();
        // executeOnExecutor is only available from API 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            saveTask.execute(smoke);
        }
        else {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, smoke);
        }
    }
    
    private void cancelSave() {
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }
    
    private class SaveSmokeTask extends AsyncTask<Integer, Void, Result> {
        @Override
        protected Result doInBackground(Integer... params) {
            return requestSmokeUpdate(params);
        }
        
        @Override
        protected void onPostExecute(Result result) {
            handleSaveResult(result);
        }
        
        protected Result requestSmokeUpdate(Integer... params) {
            final User user = UserSession.getInstance().getUserOrDefault();
            // The first and only parameter is the index handed over by saveSmoke.
            return ApiClient.getInstance().updateSmoke(user.userid, params[0].intValue());
        }
        
        protected void handleSaveResult(Result result) {
            if (!isCancelled()) {
                // A null result or any code other than 200 is reported as a failure.
                if (result != null && result.code == 200) {
                    final Intent data = new Intent();
                    data.putExtra("smoke", selectedSmoke);
                    // The index goes to the calling activity as result data with code
                    // RESULT_CANCELED, and then the screen closes.
                    getActivity().setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
                else {
                    ToastUtil.show(getActivity(), "修改是否抽烟失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }
    
}
