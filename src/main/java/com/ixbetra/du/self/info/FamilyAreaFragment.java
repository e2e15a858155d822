/*
 * Lets the user pick a province and, except for the six province IDs tested in the listener, a
 * city. It then saves the pair as the user field "otherFamily". A null cityAdapter marks the
 * province level, and a province tap either submits directly or replaces the list with that
 * province's cities. The background task runs the request off the main thread. On a 200 result it
 * hands "province" and "city" extras to the activity and finishes; otherwise it shows a toast.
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
import com.ixbetra.du.db.CityDao;
import com.ixbetra.du.db.City;
import com.ixbetra.du.db.Province;
import com.ixbetra.du.db.ProvinceDao;
import com.ixbetra.du.widget.ToastUtil;

import java.util.List;

public class FamilyAreaFragment extends BaseFragment {
	private ListView listView;
	/**
	 * Only the latest submit is kept: submitArea cancels the previous task before replacing it,
	 * and onDestroy cancels whatever is pending.
	 */
	private FamilyAreaUpdateTask updateTask;
	
	private ProvinceAdapter provinceAdapter;
	/**
	 * Once assigned, it is never cleared, so the screen cannot return to the province level and
	 * all later taps pick cities.
	 */
	private CityAdapter cityAdapter;
	
	private String selectedProvince = "";
	private String selectedCity = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("家庭情况");
		// All provinces are loaded synchronously in onCreate, ahead of initListView attaching the
		// adapter.
		List<Province> list = new ProvinceDao(getActivity()).findAll();
		provinceAdapter = new ProvinceAdapter(getActivity(), list);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_modify_city, container, false);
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
		listView = findViewById(R.id.lv_city);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(provinceAdapter);
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The meaning of position depends on which adapter is currently set on the list.
			if (cityAdapter == null) {
				Province province = provinceAdapter.getItemAt(position);
				selectedProvince = province.province;
				// 不要显示直辖市下一级
				if (province.provinceID == 110000 || province.provinceID == 120000 || province.provinceID == 310000 || province.provinceID == 500000
						|| province.provinceID == 810000 || province.provinceID == 820000) {
					// The province name doubles as the city, giving a value like "X X" when the
					// task joins them.
					selectedCity = selectedProvince;
					submitArea(selectedProvince, selectedCity);
				} else {
					// The tapped province's ID selects its child cities; the list then shows
					// cities instead of provinces.
					List<City> list = new CityDao(getActivity()).findByFatherId(province.provinceID);
					cityAdapter = new CityAdapter(getActivity(), list);
					listView.setAdapter(cityAdapter);
				}
			} else {
				selectedCity = cityAdapter.getItemAt(position).city;
				submitArea(selectedProvince, selectedCity);
			}
		}
	};

	private void submitArea(String province, String city) {
		cancelTask();
		updateTask = new FamilyAreaUpdateTask();
		// From Honeycomb on, plain execute uses a serial queue shared by all AsyncTasks. Naming
		// the thread pool keeps this update from waiting on them, matching the parallel default of
		// older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			updateTask.execute(province, city);
		} else {
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, province, city);
		}
	}
	
	private void cancelTask() {
		if (updateTask != null) {
			// A cancelled task gets onCancelled rather than onPostExecute, so its result is never
			// handled.
			updateTask.cancel(true);
			updateTask = null;
		}
	}

	private class FamilyAreaUpdateTask extends AsyncTask<String, Void, Result> {
 
		@Override
		protected Result doInBackground(String... params) {
			return updateArea(params);
		}

		protected Result updateArea(String... params) {
			User user = UserSession.getInstance().getUserOrDefault();
			// The server receives one string: province, a space, then city.
			return ApiClient.getInstance().updateUserField(user.userid, "otherFamily",
					params[0] + " " + params[1]);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}

		protected void handleResult(Result result) {
			if (!isCancelled()) {
				// A failure leaves the current list and selections in place, so the user can tap
				// again.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("province", selectedProvince);
					data.putExtra("city", selectedCity);
					// The extras come from the fields set in the listener, under keys "province"
					// and "city".
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
				} else {
					ToastUtil.show(getActivity(), "选择地区失败", Toast.LENGTH_SHORT);
				}
			}
		}
	}

}
