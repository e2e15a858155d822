/*
 * Shows a paged, pull-to-refresh list of dynamics with reply, praise and delete actions;
 * subclasses supply each page through fetchDynamics and can turn deletion or the release button on
 * or off. Each network call runs in an AsyncTask that cancels any earlier task of its kind, does
 * the request on a worker thread, and applies the result on the UI thread to the shared adapter.
 * The page counter, the loadingMore flag and the state field are shared between the list listeners
 * and the load task: a footer tap advances the page, a pull or retry resets it to 1, and the load
 * result either shows the data or rolls the page back. Replies and praises are added to the local
 * model only after the server answers with code 200.
 */
package com.ixbetra.du.dynamic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Dynamic;
import com.ixbetra.du.data.model.Reply;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.self.dynamic.ReleaseDynamicsActivity;
import com.ixbetra.du.widget.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DynamicListFragment extends BaseFragment {

	private static final Logger LOG = Logger.forClass(DynamicListFragment.class);

	private ListView listView;
	private PullToRefreshListView pullListView;
	private ProgressBar progressBar;
	private LinearLayout errorView;
	private RelativeLayout replyLayout;
	private EditText replyEdit;
	private Button releaseButton;
	private TextView loadMoreText;

	/**
	 * Which screen is visible: 0 is the spinner, 1 the list, 2 the error view. Only the show
	 * methods write it, and initViews replays it so a rebuilt view returns to the same screen.
	 */
	private int state = 0;

	/**
	 * One-based page number that loadPage reads on the worker thread. A footer tap raises it
	 * before loading, a pull or retry resets it to 1, and a failed or empty "more" load lowers it
	 * back.
	 */
	private int page = 1;

	/**
	 * One task of each kind is tracked; starting a new one cancels the previous one through the
	 * matching cancel method.
	 */
	private LoadDynamicsTask loadTask;
	private SendReplyTask sendTask;
	private DeleteDynamicTask deleteTask;
	
	private DynamicListAdapter adapter;
	
	/**
	 * Kept on the fragment instance, so a view rebuilt later does not trigger a second initial
	 * load.
	 */
	private boolean firstLoad = true;
	/**
	 * True while a footer-triggered load is in flight. It decides whether an empty result means
	 * "no more data" and whether a failure rolls page back, and it blocks further footer taps.
	 */
	private boolean loadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment, before any view exists, so the loaded items outlive view
		// recreation and are rebound to the new list in initViews.
		adapter = new DynamicListAdapter(getActivity(), getImageLoader());
		adapter.setOnDynamicActionListener(dynamicActionListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dynamic, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();

		if (firstLoad) {
			loadDynamics();
			firstLoad = false;
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Results of pending loads and deletes are dropped after destruction, since a cancelled
		// AsyncTask does not deliver onPostExecute.
		cancelLoadTask();
		cancelDeleteTask();
	}

	protected void initViews() {

		FragmentActivity activity = getActivity();
		View emptyContainer = LayoutInflater.from(activity).inflate(R.layout.empty_view, null);
		TextView textView = (TextView) emptyContainer.findViewById(R.id.tv_tips);
		textView.setText("这家伙羞涩的，啥动态都没！");
		View footerContainer = LayoutInflater.from(activity).inflate(R.layout.footer_layout, null);
		loadMoreText = (TextView) footerContainer.findViewById(R.id.tv_loading_more);

		pullListView = findViewById(R.id.lv_self_dynamic);

		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				LOG.debug("onRefresh");
				// A pull restarts from page 1 and clears loadingMore. loadDynamics cancels any
				// "more" load still running, and because the list is refreshing, the result
				// replaces the adapter's items instead of being appended.
				page = 1;
				loadingMore = false;
				loadDynamics();
				loadMoreText.setText(R.string.more);
			}
		});

		listView = pullListView.getRefreshableView();
		listView.setVisibility(View.VISIBLE);
		// The footer is added before setAdapter, which older ListView versions require. It becomes
		// the row after the last item, which itemClickListener treats as "load more".
		listView.addFooterView(footerContainer);
		listView.setSelector(R.drawable.transparent_image);
		listView.setEmptyView(emptyContainer);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);

		progressBar = findViewById(R.id.pb_progress);
		errorView = findViewById(R.id.layout_error_view);
		Button button = findViewById(R.id.btn_refresh);
		button.setOnClickListener(retryClickListener);

		replyLayout = findViewById(R.id.rlayout_reply);
		replyEdit = findViewById(R.id.et_reply);
		releaseButton = findViewById(R.id.btn_release);
		releaseButton.setOnClickListener(sendClickListener);

		// When enabled, a release button is placed on the right of the action bar as a custom view
		// and opens ReleaseDynamicsActivity.
		if (hasReleaseButton()) {
			View menuLayout = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
			Button menuButton = (Button) menuLayout.findViewById(R.id.button);
			menuButton.setText(R.string.release);
			menuButton.setOnClickListener(releaseClickListener);

			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setCustomView(menuLayout, new ActionBar.LayoutParams(Gravity.RIGHT));
				actionBar.setDisplayShowCustomEnabled(true);
			}
		}

		// On the first build state is 0, so the spinner shows until the first load result arrives.
		showState(state);
	}

	private void showState(int state) {
		LOG.debug("show view. state={}", state);
		switch (state) {
			case 0:
				showLoading();
				break;
			case 1:
				showContent();
				break;
			case 2:
				showError();
				break;
		}
	}

	private void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
		pullListView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		state = 0;
	}

	private void showContent() {
		progressBar.setVisibility(View.GONE);
		pullListView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		state = 1;
	}

	private void showError() {
		progressBar.setVisibility(View.GONE);
		pullListView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		state = 2;
	}

	/**
	 * Subclasses can return false to keep the release button out of the action bar.
	 */
	protected boolean hasReleaseButton() {
		return true;
	}

	/**
	 * Cancelling first means only the latest request reaches onLoadResult. From Honeycomb on, the
	 * thread pool lets this task run alongside send and delete tasks instead of waiting behind
	 * them on the default serial executor.
	 */
	public void loadDynamics() {
		cancelLoadTask();
		loadTask = new LoadDynamicsTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadTask.execute();
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	/**
	 * Called on a worker thread; it returns one page of up to pageSize items, and null means the
	 * load failed. This default always returns null, which shows the error view on a first load.
	 */
	protected List<Dynamic>fetchDynamics(int page,int pageSize){
		return null;
	}

	public class LoadDynamicsTask extends AsyncTask<Void, Integer, List<Dynamic>> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Dynamic> doInBackground(Void... params) {
			return loadPage(params);
		}

		protected List<Dynamic> loadPage(Void... params) {
			// Always asks for 10 items and reads page when the task runs, so page must be set
			// before the task is executed.
			return fetchDynamics(page, 10);
		}

		@Override
		protected void onPostExecute(List<Dynamic> dynamics) {
			onLoadResult(dynamics);
		}

		protected void onLoadResult(List<Dynamic> dynamics) {
			// A cancelled task leaves every field to the load that replaced it.
			if (isCancelled()) return;
			if (dynamics != null) {
				// On a first load or refresh, an empty list is still shown as content (the empty
				// view). It counts as "no more data" only while loading more.
				if (dynamics.size() > 0 || !loadingMore) {
					// A pull-to-refresh replaces the items. A first load, a retry or a "more" load
					// appends to them; a retry appends to an empty adapter, since the error view
					// appears only when nothing is listed.
					if (pullListView.isRefreshing()) {
						pullListView.onRefreshComplete();
						adapter.setDynamics(dynamics);
					} else {
						adapter.addDynamics(dynamics);
					}
					showContent();
				} else {
					ToastUtil.show(getActivity(), getString(R.string.has_no_more_data), Toast.LENGTH_SHORT);
					loadMoreText.setText(R.string.has_no_more_data);
					// Undoes the footer's increment. If page 3 comes back empty, page returns to
					// 2, so the next tap asks for page 3 again.
					page--;
				}
			} else {
				// A failure shows the error screen only when nothing is listed; otherwise existing
				// items stay and a toast is shown. A failed "more" keeps its page for the next try.
				if (loadingMore) page--;
				pullListView.onRefreshComplete();
				if(adapter.getCount()==0){
					showError();
				}else{
					ToastUtil.show(getActivity(), "加载失败", Toast.LENGTH_SHORT);
				}
			}
			// Cleared after every non-cancelled result so the footer accepts taps again.
			loadingMore = false;
		}
	}

	private void sendReply(Dynamic dynamic, String content) {
		// A second send before the first finishes cancels the first, and its result is then not
		// applied locally.
		cancelSendTask();
		sendTask = new SendReplyTask(dynamic);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			sendTask.execute(content);
		} else {
			sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
		}
	}

	private void cancelSendTask() {
		if (sendTask != null) {
			sendTask.cancel(true);
			sendTask = null;
		}
	}
	
	private void deleteDynamic(Dynamic dynamic){
		// Only one delete runs at a time; starting another cancels the earlier one.
		cancelDeleteTask();
		deleteTask = new DeleteDynamicTask(dynamic);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			deleteTask.execute();
		}else{
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void cancelDeleteTask(){
		if(deleteTask!=null){
			deleteTask.cancel(true);
			deleteTask=null;
		}
	}

	private class SendReplyTask extends AsyncTask<String, Integer, Result> {

		private Dynamic dynamic;
		/**
		 * Set on the worker thread and read back on the UI thread to choose between reply and
		 * praise handling; an empty value means praise.
		 */
		private String content;

		public SendReplyTask(Dynamic dynamic) {
			this.dynamic = dynamic;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Result doInBackground(String... contents) {
			return sendInBackground(contents);
		}

		protected Result sendInBackground(String... contents) {
			// sendReply always passes exactly one string.
			content = contents[0];
			User self = UserSession.getInstance().getUserOrDefault();
			// Sends the feed id, the session user's id as the sender, the dynamic owner's id and
			// the text, which is empty for a praise.
			return ApiClient.getInstance().replyFeed(dynamic.feedsId, self.userid, dynamic.userid, content);
		}

		@Override
		protected void onPostExecute(Result result) {
			onSendResult(result);
		}

		protected void onSendResult(Result result) {
			LOG.debug("onPostExecute");
			if (isCancelled()) return;
			FragmentActivity activity = getActivity();
			// Only a non-null result with code 200 counts as success. Any other code, or a null
			// result, shows a failure toast that matches the action.
			if (result != null && result.code == 200) {
				addReplyLocally(dynamic, content);
				if (!TextUtils.isEmpty(content)) {// 回复
					MobclickAgent.onEvent(activity, "comment");
				} else {// 点赞
					MobclickAgent.onEvent(activity, "praise");
				}
			} else {
				if (!TextUtils.isEmpty(content)) {
					ToastUtil.show(activity, "发表失败", Toast.LENGTH_SHORT);
				} else {
					ToastUtil.show(activity, "点赞失败", Toast.LENGTH_SHORT);
				}

			}
		}
	}

	private void addReplyLocally(Dynamic dynamic, String content) {
		// The model is changed in place: the reply is appended to the dynamic's own list, which is
		// created when absent, and notifyDataSetChanged redraws the rows.
		if (dynamic.replys == null) {
			dynamic.replys = new ArrayList<Reply>();
		}
		Reply reply = new Reply();
		if (!TextUtils.isEmpty(content)) {
			reply.content = android.net.Uri.encode(content); // encoded as the server sends it
		} else {
			// A praise carries no text, only the isZan flag.
			reply.isZan = 1;
		}
		User self = UserSession.getInstance().getUserOrDefault();
		reply.s_userid = self.userid;
		reply.s_nickname = self.nickname;
		reply.iconurl = self.iconurl;
		dynamic.replys.add(reply);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Subclasses return true to enable deletion by long press.
	 */
	protected boolean isDeletable() {
		return false;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions are offset by one header row: items sit at 1..getCount() and the footer at
			// getCount()+1. With 10 items, the footer is position 11.
			// A tap while a "more" is loading is ignored, so no page is skipped.
			if (position == adapter.getCount() + 1 && !loadingMore) {// load more 
				// page is raised before the task starts so that loadPage reads the new value.
				// loadingMore can be set after the load starts because onPostExecute runs on this
				// same UI thread, and only after this handler returns.
				page++;
				loadDynamics();
				loadingMore = true;
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			boolean result = false;
			// Accepts item rows only: position 0 and the footer at getCount()+1 are excluded.
			// position-1 gives the adapter index, so position 1 maps to item 0.
			if(isDeletable()&&position>0&&position<=adapter.getCount()){
				new AlertDialog.Builder(getActivity())
				.setTitle("提示")
				.setMessage("删除该动态？")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteDynamic(adapter.getDynamic(position-1));
					}
				})
				.setNegativeButton("取消", null)
				.show();
				// Returning true consumes the long press once the dialog is shown.
				result = true;
			}
			return result;
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any change of scroll state closes the reply box; its text is cleared only when the
			// box is opened again.
			replyLayout.setVisibility(View.GONE);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	private DynamicListAdapter.OnDynamicActionListener dynamicActionListener = new DynamicListAdapter.OnDynamicActionListener() {

		@Override
		public void onReplyClick(Dynamic dynamic) {
			// Tapping reply on the dynamic whose box is already open closes the box. Any other tap
			// opens it empty and binds that dynamic through the edit text's tag, which is compared
			// by reference.
			if (dynamic == replyEdit.getTag() && replyLayout.getVisibility() == View.VISIBLE) {
				replyLayout.setVisibility(View.GONE);
			} else {
				replyLayout.setVisibility(View.VISIBLE);
				replyEdit.setText("");
				replyEdit.setTag(dynamic);
			}
		}

		@Override
		public void onPraiseClick(Dynamic dynamic) {
			// An empty content string makes the reply task send a praise.
			sendReply(dynamic, "");
		}
	};

	private View.OnClickListener sendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Whitespace-only input, or a box never bound to a dynamic, sends nothing and leaves
			// the box unchanged.
			String content = replyEdit.getText().toString().trim();
			if (!TextUtils.isEmpty(content)) {
				Dynamic dynamic = (Dynamic) replyEdit.getTag();
				if (dynamic != null) {
					sendReply(dynamic, content);
					replyEdit.setText("");
					// The box is cleared and closed, and the keyboard hidden, as soon as the send
					// starts, before the server answers.
					replyLayout.setVisibility(View.GONE);
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
				}
			}
		}
	};
	
	private class DeleteDynamicTask extends AsyncTask<Void, Integer, Result>{
		private Dynamic dynamic;
		
		public DeleteDynamicTask(Dynamic dynamic){
			this.dynamic = dynamic;
		}
		
		@Override
		protected void onPreExecute() {
			// This progress from the base class is hidden again in onDeleteResult.
			showLoading("正在删除...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return deleteRequest(params);
		}
		
		protected Result deleteRequest(Void... params){
			return ApiClient.getInstance().deleteFeed(dynamic.feedsId);
		}

		@Override
		protected void onPostExecute(Result result) {
			onDeleteResult(result);			
		}
		
		protected void onDeleteResult(Result result){
			LOG.debug("onPostExecute");
			if (isCancelled()) return;
			hideLoading();
			if (result != null && result.code == 200) {
				// Removes the same Dynamic object that was long-pressed; the list is not reloaded.
				adapter.removeDynamic(dynamic);	
				showToast("删除成功",Toast.LENGTH_SHORT);
			}else{
				showToast("删除失败",Toast.LENGTH_SHORT);
			}
		}
	}
	
	private View.OnClickListener releaseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),ReleaseDynamicsActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener retryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Restarts from page 1. The error view stays up until the result arrives, and
			// onLoadResult then shows either the list or the error view again.
			page = 1;
			loadDynamics();
		}
	};

}
