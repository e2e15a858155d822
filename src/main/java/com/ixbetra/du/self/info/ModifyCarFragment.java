/*
 * Lists every CarStatus value and, when one is tapped, sends its index to the server through
 * ApiClient.updateHasCar. The adapter is built in onCreate and attached in onActivityCreated. A
 * tap stores the index in selectedCar and starts UpdateCarTask on a background thread. On code 200
 * the task returns the index to the calling activity under the key "car" and finishes the page;
 * any other outcome shows a toast.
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
import com.ixbetra.du.profile.CarStatus;
import com.ixbetra.du.widget.ToastUtil;

import java.util.Arrays;

/**
 * 设置车况页
 */
public class ModifyCarFragment extends BaseFragment {
	private ListView listView;
	private CarStatusAdapter adapter;// 车况适配器
	private UpdateCarTask task;// 提交车况任务

	/**
	 * Holds the index reported by the tapped CarStatus, not the list position. It is written on
	 * each tap and read back only when the request succeeds.
	 */
	private int selectedCar;// 选择的车况的索引

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("购车情况");

		// The list order follows CarStatus.values(), so list position n shows the nth constant.
		adapter = new CarStatusAdapter(getActivity(), Arrays.asList(CarStatus.values()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_car, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task means a late response does not set a result or finish the destroyed
		// page.
		cancelTask();
	}

	/**
	 * 初始化控件
	 */
	private void initListView() {
		listView = findViewById(R.id.lv_car);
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
			// getIndex() supplies the value that is sent and returned, so it may differ from the
			// tapped position.
			selectedCar = adapter.getItemAt(position).getIndex();
			submitCar(selectedCar);
		}
	};

	/**
	 * 提交车况
	 */
	private void submitCar(int hasCar) {
		// Cancelling first leaves at most one request running, so the surviving task's selectedCar
		// matches the value it sent.
		cancelTask();
		task = new UpdateCarTask();
		// executeOnExecutor exists only from Honeycomb. On later releases the pool is named
		// explicitly instead of using the serial default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(hasCar);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hasCar);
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
	 * 提交车况的异步任务
	 */
	private class UpdateCarTask extends AsyncTask<Integer, Void, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return requestCar(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected Result requestCar(Integer... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// params[0] is the single index passed in by submitCar.
			return ApiClient.getInstance().updateHasCar(user.userid, params[0]);
		}

		protected void handleResult(Result result) {
			// A cancelled task neither returns data nor shows a toast.
			if (!isCancelled()) {
				// A null result, or any code other than 200, is treated as failure and keeps the
				// page open.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("car", selectedCar);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "修改购车情况失败",
							Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
