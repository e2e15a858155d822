/*
 * Shows the entries of ProfileOptions.industries as a list and saves the tapped one with
 * updateJob. The listener stores the tapped string in the job field and starts the background
 * request. On a 200 result the task returns that string as the "job" extra and finishes; any other
 * result shows a toast and leaves the list for another tap. Each submit cancels the previous task,
 * and onDestroy cancels any pending one.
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
import android.widget.AdapterView.OnItemClickListener;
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

public class JobFragment extends BaseFragment {
	private ListView listView;
	private StringListAdapter jobAdapter;
	
	/**
	 * Only this task's result is handled; older tasks are cancelled before being replaced.
	 */
	private JobUpdateTask updateTask;
	
	/**
	 * Set by the listener and read by handleResult, so the extra matches the value that was sent.
	 */
	private String job;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("职业");
		// Arrays.asList wraps the array in a fixed-size list, so rows follow the array order.
		jobAdapter = new StringListAdapter(getActivity(), Arrays.asList(ProfileOptions.industries));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_job, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTask();
	}
	
	private void initListView() {
		listView = findViewById(R.id.lv_job);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(jobAdapter);
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes the same order as the array, e.g. position 0 is industries[0].
			job = jobAdapter.getItemAt(position);
			submitJob(job);
		}
	};

	private void submitJob(String job) {
		cancelTask();
		updateTask = new JobUpdateTask();
		// Below Honeycomb, execute is already parallel; above it, execute is serial, so the pool
		// executor is requested explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			updateTask.execute(job);
		} else {
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, job);
		}
	}
	
	private void cancelTask() {
		if (updateTask != null) {
			// A cancelled task gets onCancelled in place of onPostExecute, so it cannot finish the
			// screen.
			updateTask.cancel(true);
			updateTask = null;
		}
	}
	
	private class JobUpdateTask extends AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			return updateJob(params);
		}

		protected Result updateJob(String... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			return ApiClient.getInstance().updateJob(user.userid, params[0]);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected void handleResult(Result result) {
			if (!isCancelled()) {
				// A null result or any code other than 200 is treated as failure.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("job", job);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "选择职业失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}

}
