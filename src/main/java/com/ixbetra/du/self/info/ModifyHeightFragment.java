/*
 * Lists heights as whole numbers and, when one is tapped, sends that number to the server through
 * ApiClient.updateHeight. onCreate fills the list data and builds the adapter, and
 * onActivityCreated attaches it. A tap stores the value in selectedHeight and starts
 * UpdateHeightTask on a background thread. On code 200 the value is returned under "height" and
 * the page finishes; otherwise a toast is shown.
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

import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置身高页
 */
public class ModifyHeightFragment extends BaseFragment {
	private ListView listView;
	private HeightAdapter adapter;// 身高适配器
	private UpdateHeightTask task;// 提交身高任务

	/**
	 * Holds the height value itself, not a list position or an index.
	 */
	private int selectedHeight;// 选择的身高

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("身高");

		List<Integer> ds = new ArrayList<Integer>();
		// The bounds are inclusive, giving 63 rows: position 0 is 139 and position 62 is 201.
		for (int i = 139; i <= 201; ++i) {
			ds.add(i);
		}
		adapter = new HeightAdapter(getActivity(), ds);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_modify_height, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task means a late response does not set a result or finish the page after
		// it is destroyed.
		cancelTask();
	}

	/**
	 * 初始化控件
	 */
	private void initListView() {
		listView = findViewById(R.id.lv_height);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);
	}

	/**
	 * ListView的item点击监听器
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is the height itself. For example, tapping position 11 gives 139 + 11 =
			// 150.
			selectedHeight = adapter.getItemAt(position);
			submitHeight(selectedHeight);
		}
	};

	/**
	 * 提交身高
	 */
	private void submitHeight(int height) {
		// Cancelling the earlier task first means only the newest tap can reach handleResult, so
		// selectedHeight matches the value that was sent.
		cancelTask();
		task = new UpdateHeightTask();
		// executeOnExecutor exists only from Honeycomb. On later versions the thread pool is
		// requested explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(height);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, height);
		}
	}

	/**
	 * 停止未完成的任务
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * 提交身高的异步任务
	 */
	private class UpdateHeightTask extends AsyncTask<Integer, Void, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return requestHeight(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected Result requestHeight(Integer... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// params[0] is the height passed by submitHeight, and the user id comes from the
			// current session.
			return ApiClient.getInstance().updateHeight(user.userid, params[0]);
		}

		protected void handleResult(Result result) {
			// A cancelled task neither returns the height nor shows a toast.
			if (!isCancelled()) {
				// A null result, or any code other than 200, is treated as failure, and the list
				// stays open for another tap.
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
