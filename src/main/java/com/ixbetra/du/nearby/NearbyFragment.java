/*
 * Shows a paged list or grid of nearby users, fetched from the server by the stored location and a
 * search filter. onCreate sets up the filter: it defaults to the opposite sex of the signed-in
 * user, then takes any record saved for that user. onActivityCreated wires both pull-to-refresh
 * views to one shared adapter and starts the first load. LoadUsersTask fetches the page named by
 * pageIndex and merges it into the adapter. displayState records which of loading, list, grid,
 * empty or error is on screen, so initViews can restore it when the view is rebuilt. A changed
 * filter from FilterActivity clears the results, reloads page one and is saved per user.
 */
package com.ixbetra.du.nearby;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Item;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.db.FilterRecord;
import com.ixbetra.du.db.FilterRecordDao;
import com.ixbetra.du.detail.UserDetailActivity;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.PrefsStore;

import java.util.Iterator;
import java.util.List;

public class NearbyFragment extends BaseFragment {
	private static final Logger log = Logger.forClass(NearbyFragment.class);
	
	private GridView gridView;
	private ListView listView;
	private ProgressBar progressBar;
	private LinearLayout errorLayout;
	private TextView errorTips;
	private Button refreshButton;
	private TextView loadMoreText;
	
	private PullToRefreshListView listRefresh;
	private PullToRefreshGridView gridRefresh;
	
	private NearbyAdapter adapter;
	private LoadUsersTask loadTask;
	private Resources resources;
	private FilterRecordDao filterStore;
	
	// 0-loading, 1-display nearby list, 2-display nearby grid, 3-no nearby users, 4-load failed
	private int displayState = 0;
	/**
	 * Makes sure the first fetch runs only once per fragment instance, even when onActivityCreated
	 * runs again for a rebuilt view.
	 */
	private boolean firstLoad = true;
	
	/**
	 * Filter values are passed to the server unchanged. sex is always overwritten in onCreate, so
	 * its 0 here never reaches a request.
	 */
	private int sex = 0;
	private int loginStatus = 1;
	private int marriageStatus = 0;
	private int childrenInfo = 0;
	private int minAge = 30;
	private int maxAge = 45;
	private boolean notLimited = false;
	/**
	 * showList treats 1 as the list and any other value as the grid.
	 */
	private int listStyle = 1;
	
	/**
	 * Page numbers start at 1. Refresh and filter changes reset it to 1, a footer tap raises it,
	 * and an empty or failed later page lowers it again.
	 */
	private int pageIndex = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		User user = UserSession.getInstance().getUserOrDefault();
		// A user with sex 1 searches for 2, and anyone else searches for 1. A stored filter read
		// below replaces this.
		if (user.sex == 1) {
			sex = 2;
		} else {
			sex = 1;
		}
		
		resources = getResources();
		
		ImageLoader loader = getImageLoader();
		// 设置默认头像
		loader.setDefaultImage(R.drawable.nearby_default_avatar);
		
		adapter = new NearbyAdapter(getActivity(), loader);
		
		filterStore = new FilterRecordDao(getActivity());
		// Filters are stored per user id. With no record, the defaults above stay. notLimited is
		// stored as an int, where 1 means true.
		FilterRecord filter = filterStore.findByUserId(user.userid);
		if (filter != null) {
			sex = filter.sex;
			loginStatus = filter.loginStatus;
			marriageStatus = filter.marriageStatus;
			childrenInfo = filter.childrenInfo;
			minAge = filter.minAge;
			maxAge = filter.maxAge;
			notLimited = filter.notLimited == 1;
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_nearby, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		
		if (firstLoad) {
			loadData();
			firstLoad = false;
		}
	}
	
	public void onResume() {
		super.onResume();
		setTitleRes(R.string.make_friends);
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Cancels any running fetch so its result is not applied after the fragment is gone.
		cancelLoad();
	}
	
	/**
	 * requestCode and resultCode are not checked, so any result with a non-null Intent is read as
	 * a filter. Missing extras become 0 or false. An identical filter keeps the current results
	 * untouched.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			int newSex = data.getIntExtra("sex", 0);
			int newLoginStatus = data.getIntExtra("login_status", 0);
			int newMarriageStatus = data.getIntExtra("marriage", 0);
			int newChildrenInfo = data.getIntExtra("children_info", 0);
			int newMinAge = data.getIntExtra("min_age", 0);
			int newMaxAge = data.getIntExtra("max_age", 0);
			boolean newNotLimited  = data.getBooleanExtra("not_limited", false);
			
			// notLimited ^ newNotLimited is true exactly when the two booleans differ.
			if (sex != newSex || marriageStatus != newMarriageStatus
					|| minAge != newMinAge || maxAge != newMaxAge
					|| loginStatus != newLoginStatus
					|| childrenInfo != newChildrenInfo
					|| notLimited ^ newNotLimited) {
				
				sex = newSex;
				loginStatus = newLoginStatus;
				marriageStatus = newMarriageStatus;
				childrenInfo = newChildrenInfo;
				minAge = newMinAge;
				maxAge = newMaxAge;
				notLimited = newNotLimited;
				
				// Empties the adapter and goes back to page 1, so onPostExecute appends the new
				// page to nothing instead of to the old filter's results. The footer text is reset
				// in case it said there is no more data.
				showLoading();
				resetPage();
				adapter.clear();
				loadMoreText.setText(R.string.more);
				loadData();
				saveFilter();
			}
		}
	}
	
	private void initViews() {
		progressBar = findViewById(R.id.pb_progress);
		errorLayout = findViewById(R.id.layout_error_view);
		errorTips = findViewById(R.id.tv_error_view_tips);
		refreshButton = findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(refreshClickListener);
		
		// The footer's text is updated from onPostExecute, but only the ListView gets it as a
		// footer. A tap on it arrives in itemClickListener as a position past the items.
		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_layout, null);
		loadMoreText = (TextView) footerView.findViewById(R.id.tv_loading_more);
		
		listRefresh = findViewById(R.id.lv_nearby);
		listRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// Pull-to-refresh restarts at page 1. onPostExecute sees listRefresh.isRefreshing()
			// and replaces the adapter contents instead of appending.
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				log.debug("onRefresh");
				resetPage();
				loadData();
				loadMoreText.setText(R.string.more);
			}
		});
		listView = listRefresh.getRefreshableView();
		listView.setVisibility(View.VISIBLE);
		listView.addFooterView(footerView);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);
		
		gridRefresh = findViewById(R.id.gv_nearby);
		gridRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			// Like the list's refresh, this reloads page 1 and resets the footer text.
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				log.debug("onRefresh");
				resetPage();
				loadData();
				loadMoreText.setText(R.string.more);
			}
		});
		gridView = gridRefresh.getRefreshableView();
		gridView.setVisibility(View.VISIBLE);
		gridView.setOnScrollListener(scrollListener);
		gridView.setOnItemClickListener(itemClickListener);
		// Both views share one adapter, so switching between them in showList keeps the items
		// already loaded.
		gridView.setAdapter(adapter);
		
		// 设置ActionBar
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button_nearby, null);
		// 设置点击事件
		Button button = (Button) view.findViewById(R.id.btn_filter);
		button.setOnClickListener(filterClickListener);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(view, new ActionBar.LayoutParams(Gravity.RIGHT));
			actionBar.setDisplayShowCustomEnabled(true);
		}
		
		// Restores the saved displayState, so a rebuilt view shows what was on screen before. A
		// fresh fragment shows the spinner (state 0).
		showState(displayState);
	}
	
	/**
	 * Each helper sets displayState itself, so passing the current state leaves it unchanged.
	 * Unknown codes change nothing.
	 */
	private void showState(int state) {
 		switch (state) {
 		case 1:
 			showList(1);
 			break;
 		case 2:
 			showList(2);
 			break;
 		case 3:
 			showMessage(R.string.no_friends);
 			break;
 		case 4:
 			showMessage(R.string.load_failed_tips01);
 			break;
 		case 0:
 			showLoading();
 			break;
 		default:
 			break;
 		}
	}
	
	private void showList(int style) {
		log.debug("show list. style={}", style);
		
		if (style == 1) {
			listRefresh.setVisibility(View.VISIBLE);
			gridRefresh.setVisibility(View.GONE);
			displayState = 1;
		} else {
			listRefresh.setVisibility(View.GONE);
			gridRefresh.setVisibility(View.VISIBLE);
			displayState = 2;
		}
		
		progressBar.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Tells failure from the empty result by resource id. Only load_failed_tips01 shows the retry
	 * button and records state 4; every other id records 3.
	 */
	private void showMessage(int stringRes) {
		gridRefresh.setVisibility(View.GONE);
		listRefresh.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		
		errorTips.setText(resources.getString(stringRes));
		if (stringRes == R.string.load_failed_tips01) {
			displayState = 4;
			refreshButton.setVisibility(View.VISIBLE);
		} else {
			displayState = 3;
			refreshButton.setVisibility(View.GONE);
		}
	}
	
	private void showLoading() {
		gridRefresh.setVisibility(View.GONE);
		listRefresh.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		displayState = 0;
	}
	
	private void hideProgress() {
		// Leaves displayState alone. The showList or showMessage call that follows sets it.
		progressBar.setVisibility(View.GONE);
	}
	
	// 保存筛选条件
	private void saveFilter() {
		// Updates the signed-in user's stored record, or creates one keyed by their id, then
		// writes all seven values. notLimited is written as 1 or 0 to match how onCreate reads it.
		User user = UserSession.getInstance().getUserOrDefault();
		FilterRecord filter = filterStore.findByUserId(user.userid);
		if (filter == null) {
			filter = new FilterRecord();
			filter.userId = user.userid;
		}
		
		filter.sex = sex;
		filter.loginStatus = loginStatus;
		filter.marriageStatus = marriageStatus;
		filter.childrenInfo = childrenInfo;
		filter.minAge = minAge;
		filter.maxAge = maxAge;
		filter.notLimited = notLimited ? 1 : 0;
		
		filterStore.save(filter);
	}
	
	private void resetPage() {
		pageIndex = 1;
	}
	
	private void loadData() {
		// Only one fetch runs at a time: any earlier task is cancelled first and its result
		// dropped. From Honeycomb on, execute() runs tasks one after another, so the thread pool
		// executor is named explicitly.
		cancelLoad();
		loadTask = new LoadUsersTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadTask.execute();
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			// A null field is how itemClickListener tells that no load is running.
			loadTask = null;
		}
	}
	
	private class LoadUsersTask extends AsyncTask<Void, Void, List<Item>> {
		/**
		 * Runs on the UI thread. A null list means the request failed. An empty list means the
		 * server had no users for this page.
		 */
		protected void onPostExecute(List<Item> users) {
			log.debug("onPostExecute");
			
			if (isCancelled()) {
				return;
			}
			
			hideProgress();
			gridRefresh.onRefreshComplete();
			
			if (users != null) {
				if (users.size() > 0) {
					User me = UserSession.getInstance().getUserOrDefault();
					if (me != null) {
						Iterator<Item> itr = users.iterator();
						while (itr.hasNext()) {
							// Drops the signed-in user from the page by user id. The iterator lets
							// the list shrink during the loop. Example: a page of 10 with one such
							// entry leaves 9 to show.
							if (itr.next().obj.userid == UserSession.getInstance().getUserOrDefault().userid) {
								itr.remove();
							}
						}
					}
					
					// A pull-to-refresh on the list replaces the items with this page. Any other
					// load (first load, filter change, footer tap) appends.
					if (listRefresh.isRefreshing()) {
						listRefresh.onRefreshComplete();
						adapter.setItems(users);
					} else {
						adapter.addItems(users);
					}
					// 显示列表
					showList(listStyle);
				} else {
					// An empty page on an empty adapter means no users were found. Otherwise the
					// end of the results has been reached, and its page is asked for again next.
					if (listRefresh.isRefreshing()) {
						listRefresh.onRefreshComplete();
						adapter.setItems(users);
					}
					if (adapter.getCount() == 0) {
						showMessage(R.string.no_friends);
					} else {
						showToastRes(R.string.has_no_more_data, Toast.LENGTH_SHORT);
						loadMoreText.setText(R.string.has_no_more_data);
						// Example: a footer tap raised pageIndex from 3 to 4 and page 4 came back
						// empty, so it returns to 3.
						if (pageIndex > 1) pageIndex--;
					}
				}
			} else {
				// A failed first load shows the error view with retry. A later failure keeps the
				// items already shown, and a failed "more" leaves the page to load next as it was.
				if (adapter.getCount() == 0) {
					showMessage(R.string.load_failed_tips01);
				} else {
					if (pageIndex > 1) pageIndex--;
					listRefresh.onRefreshComplete();
					showToast("加载失败", Toast.LENGTH_SHORT);
				}
			}
		}
		
		@Override
		protected List<Item> doInBackground(Void... params) {
			int minAgeReal = minAge;
			int maxAgeReal = maxAge;
			if (notLimited) {
				minAgeReal = 0;
				maxAgeReal = 0;
			}
			return ApiClient.getInstance().searchNearby(PrefsStore.getInstance().getLatitude(),
					PrefsStore.getInstance().getLongitude(), sex, loginStatus, marriageStatus,
					childrenInfo, minAgeReal, maxAgeReal, pageIndex, 10);
		}
	}
	
	// 滚动监听
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
		}
	};
	
	// 单击监听
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Positions are offset by one: position 1 is adapter item 0, and position 0 does nothing.
		// Any position past the items is the footer, which requests the next page. Example: with
		// 10 items, positions 1 to 10 open a user and 11 loads more.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position > 0) {
				int index = position - 1;
				if (index < adapter.getCount()) {
					// 进入人员详情
					Item item = adapter.itemAt(index);
					Intent intent = new Intent(getActivity(), UserDetailActivity.class);
					Bundle bundle = new Bundle();
					// The detail screen receives the user's id and nickname under the keys userId
					// and userName.
					bundle.putInt("userId", item.obj.userid);
					bundle.putString("userName", item.obj.getNickname());
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
					// 加载更多数据; a tap while a load runs is ignored, so no page is skipped.
					pageIndex++;
					loadData();
				}
			}
		}
	};
	
	// 筛选点击监听
	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Sends the current filter under the same keys that onActivityResult reads back.
			Intent intent = new Intent(getActivity(), FilterActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("sex", sex);
			bundle.putInt("login_status", loginStatus);
			bundle.putInt("marriage", marriageStatus);
			bundle.putInt("children_info", childrenInfo);
			bundle.putInt("min_age", minAge);
			bundle.putInt("max_age", maxAge);
			bundle.putBoolean("not_limited", notLimited);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		}
	};
	
	// 刷新点击监听
	private View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The retry button shows only after a failed load with no items, so page 1 is loaded
			// into an empty adapter.
			showLoading();
			resetPage();
			loadData();
		}
	};
}
