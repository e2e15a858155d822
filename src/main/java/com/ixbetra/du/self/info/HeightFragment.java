/*
 * Shows the integers 139 to 201 in a list. On a tap it sends the chosen value, as text, in the
 * user field "otherAge". One tap stores the value in selectedHeight and starts the background
 * update. A 200 result returns the value to the activity as the int extra "height" and finishes;
 * any other result shows a toast and leaves the list open. A new submit, or destroying the
 * fragment, cancels the pending task.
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
import com.ixbetra.du.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class HeightFragment extends BaseFragment {
	private ListView listView;
	private HeightAdapter heightAdapter;
	
	/**
	 * Only the newest request is kept: each submit cancels the previous task, as does onDestroy.
	 */
	private HeightUpdateTask updateTask;
	
	/**
	 * Written by the click listener and read later by handleResult, so the extra carries the last
	 * tapped value.
	 */
	private int selectedHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("对方年龄");
		List<Integer> list = new ArrayList<Integer>();
		// The inclusive bounds give 63 entries: position 0 holds 139 and position 62 holds 201.
		for (int i=139; i<=201; i++) {
			list.add(i);
		}
		heightAdapter = new HeightAdapter(getActivity(), list);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_height, container, false);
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
		listView = findViewById(R.id.lv_height);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(heightAdapter);
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter was built from the list above, so, for example, position 10 holds 149.
			selectedHeight = heightAdapter.getItemAt(position);
			submitHeight(selectedHeight);
		}
	};

	private void submitHeight(int height) {
		cancelTask();
		updateTask = new HeightUpdateTask();
		// Older versions already run execute on a pool; newer ones run it serially, so the pool
		// executor is named explicitly to avoid waiting behind other tasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			updateTask.execute(height);
		} else {
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, height);
		}
	}
	
	private void cancelTask() {
		if (updateTask != null) {
			// Once cancelled, onPostExecute is skipped in favour of onCancelled, so a replaced
			// task cannot finish the screen.
			updateTask.cancel(true);
			updateTask = null;
		}
	}
	
	private class HeightUpdateTask extends AsyncTask<Integer, Void, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return updateHeight(params);
		}

		protected Result updateHeight(Integer... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// The int is sent as decimal text, e.g. 165 becomes "165".
			return ApiClient.getInstance().updateUserField(user.userid, "otherAge",
					String.valueOf(params[0]));
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected void handleResult(Result result) {
			if (!isCancelled()) {
				// A null result or any code other than 200 counts as failure.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("height", selectedHeight);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "修改高度失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}

}
