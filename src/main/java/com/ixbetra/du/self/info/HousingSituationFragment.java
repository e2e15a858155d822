/*
 * Lists the HousingStatus values in declaration order. On a tap it sends the tapped status's own
 * index to the server through updateHasHouse. The listener stores that index in housingIndex
 * before starting the background task. The task reads the index back on a 200 result, returns it
 * as the "housing" extra and finishes; on failure it shows a toast and the list stays usable. Each
 * new submit cancels the previous task, and onDestroy cancels any pending one.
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
import com.ixbetra.du.profile.HousingStatus;
import com.ixbetra.du.widget.ToastUtil;

import java.util.Arrays;

public class HousingSituationFragment extends BaseFragment {
	private ListView listView;
	private HousingStatusAdapter housingAdapter;
	
	/**
	 * Holds the only task whose result can be handled; an older one is cancelled before being
	 * replaced.
	 */
	private HousingUpdateTask updateTask;
	
	/**
	 * This is the value from getIndex(), not the list position; both the request and the result
	 * extra use it.
	 */
	private int housingIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("住房情况");
		// values() returns the constants in declaration order, which fixes the order of rows in
		// the list.
		housingAdapter = new HousingStatusAdapter(getActivity(), Arrays.asList(HousingStatus.values()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_housing_situation, container, false);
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
		listView = findViewById(R.id.lv_housing_situation);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(housingAdapter);
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Stored in a field so handleResult can return the same index that was sent.
			housingIndex = housingAdapter.getItemAt(position).getIndex();
			submitHousing(housingIndex);
		}
	};

	private void submitHousing(int id) {
		cancelTask();
		updateTask = new HousingUpdateTask();
		// From Honeycomb on, execute is serial across all AsyncTasks, so the thread pool is
		// requested directly there; earlier versions already ran execute on a pool.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			updateTask.execute(id);
		} else {
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
		}
	}
	
	private void cancelTask() {
		if (updateTask != null) {
			// A cancelled task receives onCancelled instead of onPostExecute, so its result is not
			// applied.
			updateTask.cancel(true);
			updateTask = null;
		}
	}
	
	private class HousingUpdateTask extends AsyncTask<Integer, Void, Result> {

		@Override
		protected Result doInBackground(Integer... params) {
			return updateHousing(params);
		}

		protected Result updateHousing(Integer... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// The index is passed as an int through the boxed Integer parameter.
			return ApiClient.getInstance().updateHasHouse(user.userid, params[0]);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected void handleResult(Result result) {
			if (!isCancelled()) {
				// Success requires a non-null result with code 200; anything else only shows the
				// toast.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("housing", housingIndex);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "修改住房情况失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
