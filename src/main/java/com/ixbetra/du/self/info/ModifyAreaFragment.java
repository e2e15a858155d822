/*
 * Lets the user pick a province and then, for most provinces, a city, and sends the pair to the
 * server as the hometown through ApiClient.updateHometown. onCreate loads the provinces from
 * ProvinceDao into an adapter, and onActivityCreated attaches that adapter to the list. The item
 * listener either submits at once or swaps in a CityAdapter for the tapped province.
 * UpdateAreaTask runs the request off the main thread. On code 200 it returns the chosen names in
 * an Intent and finishes the page; otherwise it shows a toast.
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
import com.ixbetra.du.db.City;
import com.ixbetra.du.db.CityDao;
import com.ixbetra.du.db.Province;
import com.ixbetra.du.db.ProvinceDao;
import com.ixbetra.du.widget.ToastUtil;

import java.util.List;

/**
 * 选择地区页
 */
public class ModifyAreaFragment extends BaseFragment {

	private ListView listView;
	private ProvinceAdapter provinceAdapter;// 省份适配器
	private CityAdapter cityAdapter;// 城市适配器
	private UpdateAreaTask task;// 提交地区任务

	/**
	 * Both start empty and are filled by the click listener before any submit. handleResult reads
	 * these fields, not the task's parameters, when it builds the returned Intent.
	 */
	private String selectedProvince = "";// 选择的省
	private String selectedCity = "";// 选择的市

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择地区");

		// The adapter is built here so it already exists when initListView attaches it later in
		// onActivityCreated.
		List<Province> ds = new ProvinceDao(getActivity()).findAll();
		provinceAdapter = new ProvinceAdapter(getActivity(), ds);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_modify_city, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task means a response that arrives after destruction does not set a
		// result or finish the page.
		cancelTask();
	}

	/**
	 * 初始化控件
	 */
	private void initListView() {
		listView = findViewById(R.id.lv_city);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(provinceAdapter);
	}

	/**
	 * ListView的item点击监听器
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A null cityAdapter means the list still shows provinces. Once it is set it is never
			// cleared, so every later tap is read as a city position.
			if (cityAdapter == null) {
				Province p = provinceAdapter.getItemAt(position);
				selectedProvince = p.province;
				// 对于直辖市来说，省即是市
				if (p.provinceID == 110000 || p.provinceID == 120000
						|| p.provinceID == 310000 || p.provinceID == 500000
						|| p.provinceID == 810000 || p.provinceID == 820000) {
					// For the six provinceID values listed above, no city list is loaded, and the
					// province name is submitted as both fields straight away.
					selectedCity = selectedProvince;
					submitArea(selectedProvince, selectedCity);
				} else {
					// Cities are looked up with the province's ID as their parent, and the same
					// ListView is reused to show them.
					List<City> ds = new CityDao(getActivity()).findByFatherId(p.provinceID);
					cityAdapter = new CityAdapter(getActivity(), ds);
					listView.setAdapter(cityAdapter);
				}
			} else {
				// selectedProvince still holds the name set on the earlier province tap.
				City c = cityAdapter.getItemAt(position);
				selectedCity = c.city;
				submitArea(selectedProvince, selectedCity);
			}
		}
	};

	/**
	 * 提交地区
	 */
	private void submitArea(String province, String city) {
		// Each submit cancels the previous task first, so only the latest selection can reach
		// handleResult.
		cancelTask();
		task = new UpdateAreaTask();
		// executeOnExecutor exists only from Honeycomb. On later releases a plain execute would
		// queue on the serial executor, so the thread pool is requested explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(new String[] { province, city });
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
					province, city });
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
	 * 提交地区的异步任务
	 */
	private class UpdateAreaTask extends AsyncTask<String, Void, Result> {

		@Override
		protected Result doInBackground(String... params) {
			return requestArea(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected Result requestArea(String... params) {
			// Runs on the background thread. The user id comes from the current session, params[0]
			// is the province and params[1] is the city.
			User user = UserSession.getInstance().getUserOrDefault();
			return ApiClient.getInstance().updateHometown(user.userid, params[0],
					params[1]);
		}

		protected void handleResult(Result result) {
			// A cancelled task skips all UI work.
			if (!isCancelled()) {
				// A null result, or any code other than 200, counts as failure and leaves the list
				// open for another tap.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("province", selectedProvince);
					data.putExtra("city", selectedCity);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "选择地区失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
