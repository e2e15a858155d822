/*
 * Lists every DrinkFrequency value and, on a tap, sends the chosen index to the server through
 * ApiClient.updateDrink. onCreate builds the adapter and onActivityCreated attaches it. The click
 * listener records the index in selectedDrink and starts UpdateDrinkTask, which performs the
 * request on a background thread. On code 200 the index is returned under "drink" and the page
 * finishes; on failure a toast is shown.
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
import com.ixbetra.du.profile.DrinkFrequency;
import com.ixbetra.du.widget.ToastUtil;

import java.util.Arrays;

/**
 * 设置是否饮酒页
 */
public class ModifyDrinkFragment extends BaseFragment {
	private ListView listView;
	private DrinkFrequencyAdapter adapter;// 是否饮酒适配器
	private UpdateDrinkTask task;

	/**
	 * Holds the value from getIndex() of the tapped item, not the list position. It is read back
	 * in handleResult only on success.
	 */
	private int selectedDrink;// 选择的是否饮酒的索引

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("是否饮酒");

		// List position n shows the nth constant of DrinkFrequency.values().
		adapter = new DrinkFrequencyAdapter(getActivity(), Arrays.asList(DrinkFrequency.values()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_modify_drink, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task stops a late response from setting a result or finishing the page
		// after destruction.
		cancelTask();
	}

	/**
	 * 初始化控件
	 */
	private void initListView() {
		listView = findViewById(R.id.lv_drink);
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
			// The index comes from the DrinkFrequency item itself, so reordering the list does not
			// change what is sent.
			selectedDrink = adapter.getItemAt(position).getIndex();
			submitDrink(selectedDrink);
		}
	};

	/**
	 * 提交是否饮酒信息
	 */
	private void submitDrink(int drink) {
		// Any earlier request is cancelled first, so only the latest tap can deliver a result.
		cancelTask();
		task = new UpdateDrinkTask();
		// executeOnExecutor exists only from Honeycomb. From then on the thread pool is named
		// explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(drink);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, drink);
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
	 * 提交是否饮酒信息的异步任务
	 */
	private class UpdateDrinkTask extends AsyncTask<Integer, Void, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return requestDrink(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected Result requestDrink(Integer... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// params[0] is the single index passed by submitDrink. The user id comes from the
			// current session.
			return ApiClient.getInstance().updateDrink(user.userid, params[0]);
		}

		protected void handleResult(Result result) {
			// Once cancelled, the task neither returns data nor shows a toast.
			if (!isCancelled()) {
				// A null result, or a code other than 200, is treated as failure and leaves the
				// list open.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("drink", selectedDrink);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "修改是否饮酒失败",
							Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
