/*
 * Lists every EducationLevel value and, when one is tapped, sends its index to the server through
 * ApiClient.updateEducation. The adapter is created in onCreate and attached in onActivityCreated.
 * A tap saves the index in selectedEducation and starts UpdateEducationTask, which issues the
 * request on a background thread. On code 200 the index is returned to the caller under
 * "education" and the page closes; on failure a toast appears.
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
import com.ixbetra.du.profile.EducationLevel;
import com.ixbetra.du.widget.ToastUtil;

import java.util.Arrays;

/**
 * 设置教育水平页
 */
public class ModifyEducationFragment extends BaseFragment {
	private ListView listView;
	private EducationLevelAdapter adapter;// 学历适配器
	private UpdateEducationTask task;// 提交教育水平任务

	/**
	 * Holds the index reported by the tapped EducationLevel, not its row. It is returned to the
	 * caller only after a successful request.
	 */
	private int selectedEducation;// 选择的教育水平的索引

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("学历");

		// Rows follow the order of EducationLevel.values().
		adapter = new EducationLevelAdapter(getActivity(), Arrays.asList(EducationLevel.values()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_education, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task means a pending request finishing after destruction does not set a
		// result or finish the page.
		cancelTask();
	}

	/**
	 * 初始化控件
	 */
	private void initListView() {
		listView = findViewById(R.id.lv_education);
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
			// getIndex() gives the value that is both sent and returned.
			selectedEducation = adapter.getItemAt(position).getIndex();
			submitEducation(selectedEducation);
		}
	};

	/**
	 * 提交教育水平
	 */
	private void submitEducation(int education) {
		// Cancelling any earlier task first means only the latest choice can reach handleResult,
		// so selectedEducation matches what was sent.
		cancelTask();
		task = new UpdateEducationTask();
		// executeOnExecutor exists only from Honeycomb. On later versions the thread pool is named
		// explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(education);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, education);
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
	 * 提交教育水平的异步任务
	 */
	private class UpdateEducationTask extends
			AsyncTask<Integer, Void, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return requestEducation(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected Result requestEducation(Integer... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// params[0] is the single index handed over by submitEducation.
			return ApiClient.getInstance().updateEducation(user.userid, params[0]);
		}

		protected void handleResult(Result result) {
			// A cancelled task skips all UI work.
			if (!isCancelled()) {
				// A null result, or any code other than 200, counts as failure and keeps the page
				// open.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("education", selectedEducation);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "选择学历失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
