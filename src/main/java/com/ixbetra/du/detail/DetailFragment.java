/*
 * Shows another user's profile, loaded in the background, and lets the viewer follow or unfollow
 * them, blacklist or unblacklist them, open a chat, open their posts screen, or view photos full
 * screen. onActivityCreated looks up the views and starts LoadDetailTask. A reply that carries a
 * user fills every field through the bind helpers and is kept in result, whose isFollow and
 * isBlack flags drive the two toggle buttons. Each action runs its own AsyncTask held in a field:
 * starting one cancels the earlier task of that kind, and onDestroy cancels all five. A toggle
 * handler disables its button when it starts a task, and that task's onPostExecute re-enables it
 * after updating the stored flag and the button text.
 */
package com.ixbetra.du.detail;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.chat.ChatActivity;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.dynamic.OtherDynamicActivity;
import com.ixbetra.du.image.ImageLoadListener;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.BitmapUtils;
import com.ixbetra.du.pinyin.MiscUtils;
import com.ixbetra.du.profile.CarStatus;
import com.ixbetra.du.profile.DrinkFrequency;
import com.ixbetra.du.profile.EducationLevel;
import com.ixbetra.du.profile.HousingStatus;
import com.ixbetra.du.profile.SalaryRange;
import com.ixbetra.du.profile.SmokingHabit;
import com.ixbetra.du.self.dynamic.ImageActivity;
import com.ixbetra.du.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;

/**
 * 用户详情界面，包括5个功能：<br>
 * 1.查看详情/自我介绍<br>
 * 2.相册<br>
 * 3.发送消息<br>
 * 4.加入黑名单<br>
 * 5.关注/取消关注<br>
 */
public class DetailFragment extends BaseFragment {
	/**
	 * Shared logger; each task's result handler writes one debug line through it.
	 */
	private static final Logger logger = Logger.forClass(DetailFragment.class);

	/**
	 * The running profile load, or null. loadData replaces it, and cancelLoadData cancels it and
	 * clears the field.
	 */
	private LoadDetailTask loadDetailTask;
	private RelativeLayout rlayoutDetail;
	private ProgressBar pbProgress;
	private LinearLayout layoutErrorView;
	private Button btnRefresh;
	private HorizontalScrollView albumScroll;
	private LinearLayout albumLayout;
	private ImageView avatarBgView;
	private RoundImageView avatarView;
	private TextView tvName;
	private TextView tvAge;
	private TextView tvSex;
	private TextView tvMarriageStatus;
	private TextView tvOnlineStatus;
	private TextView tvLoginTime;

	private TextView tvInnerSoliloquy;

	private TextView tvHasChildren;
	private TextView tvCity;
	private TextView tvHometown;
	private TextView tvNation;
	private TextView tvHeight;
	private TextView tvWeight;
	private TextView tvJob;
	private TextView tvBlood;
	private TextView tvEducation;

	private RelativeLayout rlayoutMarriageTime;
	private TextView tvMarriageTime;
	private TextView tvHouse;
	private TextView tvCar;
	private TextView tvSalary;
	private TextView tvSmoke;
	private TextView tvDrink;
	private TextView tvHobbyText;

	/**
	 * One task per action, each null when idle. Its start method cancels and replaces it, and
	 * onDestroy cancels all of them.
	 */
	private FollowTask followTask;
	private AddBlacklistTask addBlacklistTask;
	private CancelFollowTask cancelFollowTask;
	private CancelBlacklistTask cancelBlacklistTask;

	private Button btnPayAttention;
	private Button btnSendMessage;
	private Button btnBlacklist;
	private LinearLayout layoutBtn;


	private LinearLayout layoutMoreInfo;
	private TextView tvExpand;

	/**
	 * Cached in onCreate for the string, drawable and dimension lookups made by the bind helpers
	 * and click handlers.
	 */
	private Resources resources;
	private ImageLoader imageLoader;
	/**
	 * Id of the user being viewed, read from the arguments in onCreate. Every API call and every
	 * chat or posts screen opened from here targets it.
	 */
	private int userId;
	/**
	 * Latest detail reply that carried a user; null until LoadDetailTask first gets one. Its
	 * isFollow and isBlack flags are strings compared against the quoted text "\"true\"", and the
	 * action tasks overwrite them after a successful request.
	 */
	private Result result;
	/**
	 * Stays 0 until bindUser copies user.sex, then is passed on to ChatActivity.
	 */
	private int sex = 0;
	/**
	 * Starts as the name passed in the arguments. bindUser replaces it only with a non-empty
	 * profile name, and it is used for the title, the chat screen and the posts screen.
	 */
	private String userName = "";
	/**
	 * Set from user.iconurl in bindUser. While it is empty, an avatar tap does nothing and
	 * ChatActivity receives the empty string.
	 */
	private String avatarUrl = "";

	/**
	 * Each thumbnail carries two tags set in bindAlbum: the whole '|'-separated URL string and its
	 * own index. The viewer therefore opens at the tapped photo; for example, tag 2 with "a|b|c"
	 * opens at the third image.
	 */
	private View.OnClickListener onAlbumClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.position);
			String urlList = (String) v.getTag(R.id.url_list);
			ImageActivity.start(getActivity(), urlList, position);
		}
	};

	/**
	 * Opens the avatar full screen at index 0, but only once bindUser has stored a non-empty URL.
	 */
	private View.OnClickListener onAvatarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!TextUtils.isEmpty(avatarUrl)) {
				ImageActivity.start(getActivity(), avatarUrl, 0);
			}
		}
	};

	/**
	 * Retry from the error view: the progress bar is shown first, then loadData cancels any
	 * earlier load and starts a new one.
	 */
	private View.OnClickListener onRefreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLoading();
			loadData();
		}
	};

	/**
	 * A blacklisted user cannot be messaged and gets only a toast. Otherwise ChatActivity receives
	 * the id, sex, name and avatar URL under the keys shown.
	 */
	private View.OnClickListener onMessageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ("\"true\"".equals(result.isBlack)) { // 已经在黑名单列表了,给予响应的提示
				showToastRes(R.string.have_added_black_tips, Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent(getActivity(),
						ChatActivity.class);
				Bundle args = new Bundle();
				args.putInt("userId", userId);
				args.putInt("sex", sex);
				args.putString("userName", userName);
				args.putString("urls", avatarUrl);
				intent.putExtras(args);
				startActivity(intent);
			}
		}
	};

	/**
	 * A followed user is unfollowed. Otherwise the user is followed, unless they are blacklisted,
	 * in which case only a toast appears. The button is disabled only when a task actually starts,
	 * and that task's result handler enables it again.
	 */
	private View.OnClickListener onFollowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ("\"true\"".equals(result.isFollow)) { // 已经在关注列表了，则取消关注
				unfollowUser();
				btnPayAttention.setEnabled(false); // 请求返回前锁定按钮
			} else { // 增加关注
				if ("\"true\"".equals(result.isBlack)) { // 已经在黑名单列表了,给予响应的提示
					showToastRes(R.string.have_added_black_tips, Toast.LENGTH_SHORT);
				} else {
					followUser();
					btnPayAttention.setEnabled(false); // 请求返回前锁定按钮
				}
			}
		}
	};

	/**
	 * Mirrors the follow toggle. A blacklisted user is removed from the blacklist, while a
	 * followed user cannot be blacklisted. From this screen, following and blacklisting therefore
	 * never both become true.
	 */
	private View.OnClickListener onBlacklistClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ("\"true\"".equals(result.isBlack)) { // 已经在黑名单列表了,应该是取消拉黑
				unblacklistUser();
				btnBlacklist.setEnabled(false);
			} else {
				if ("\"true\"".equals(result.isFollow)) { // 已经在关注列表了,给予响应的提示
					showToastRes(R.string.have_added_follow_tips, Toast.LENGTH_SHORT);
				} else {
					blacklistUser();
					btnBlacklist.setEnabled(false);
				}
			}
		}
	};

	/**
	 * Acts only on a non-null bitmap delivered for a RoundImageView, such as avatarView. A blurred
	 * copy fills the header background, and a rounded copy with a translucent white border (ARGB
	 * 0x99FFFFFF) fills the avatar itself.
	 */
	private ImageLoadListener imageLoadListener = new ImageLoadListener() {

		@Override
		public void display(String url, Bitmap bitmap, ImageView view, int viewType) {
			if (bitmap != null && view instanceof RoundImageView) {
				avatarBgView.setImageBitmap(BitmapUtils.gaussianBlur(bitmap));
				Bitmap roundBitmap = BitmapUtils.toRoundBitmap(bitmap, 3);
				((RoundImageView) view).setBorderOutsideColor(0x99FFFFFF);
				view.setImageBitmap(roundBitmap);
			}
		}
	};

	/**
	 * Right-hand action bar button; opens the viewed user's posts screen with their id and name.
	 */
	private View.OnClickListener onDynamicClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					OtherDynamicActivity.class);
			Bundle args = new Bundle();
			args.putInt("userId", userId);
			args.putString("userName", userName);
			intent.putExtras(args);
			startActivity(intent);
		}
	};

	/**
	 * Toggles the extra-info section. The label and the right-hand arrow icon flip together with
	 * it. The bounds must be set because setCompoundDrawables draws a drawable at its current
	 * bounds, which start out empty.
	 */
	private View.OnClickListener onExpandClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int visible = layoutMoreInfo.getVisibility();
			Drawable drawable;
			if (visible != View.VISIBLE) {
				layoutMoreInfo.setVisibility(View.VISIBLE);
				tvExpand.setText(R.string.collapse_tips);
				drawable = resources.getDrawable(R.drawable.collapse_icon);
			} else {
				layoutMoreInfo.setVisibility(View.GONE);
				tvExpand.setText(R.string.expand_tips);
				drawable = resources.getDrawable(R.drawable.expand_icon);
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			tvExpand.setCompoundDrawables(null, null, drawable, null);
		}
	};

	/**
	 * Registers the image listener before any load can start, so the avatar bitmap reaches it.
	 * Arguments must be present; a missing "userId" reads as 0, which is Bundle.getInt's default.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		imageLoader = getImageLoader();
		imageLoader.setImageLoadListener(imageLoadListener);
		userId = getArguments().getInt("userId");
		userName = getArguments().getString("userName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail, container, false);
	}

	/**
	 * initViews must run before loadData, because the load's result handler writes into the views
	 * it looks up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		loadData();
	}

	/**
	 * The title is set on every resume, so a name learned from the profile appears after returning
	 * to this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setTitle(userName);
	}

	/**
	 * Cancels every task on destroy. A task cancelled by AsyncTask.cancel does not reach
	 * onPostExecute, and each handler also checks isCancelled, so no result is applied to a
	 * destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoadData();
		cancelFollowRequest();
		cancelBlacklistRequest();
		cancelUnfollowRequest();
		cancelUnblacklistRequest();
	}

	/**
	 * Looks up every view and wires the click handlers; it must run before any bind helper or task
	 * touches these fields.
	 */
	private void initViews() {
		rlayoutDetail = findViewById(R.id.rlayout_detail);
		pbProgress = findViewById(R.id.pb_progress);
		layoutErrorView = findViewById(R.id.layout_error_view);
		btnRefresh = findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(onRefreshClick);

		albumScroll = findViewById(R.id.hsv_album);
		albumLayout = findViewById(R.id.layout_album);

		avatarBgView = findViewById(R.id.iv_avatar_bg);
		avatarView = findViewById(R.id.iv_avatar);
		avatarView.setOnClickListener(onAvatarClick);

		tvName = findViewById(R.id.tv_name);
		tvAge = findViewById(R.id.tv_age);
		tvSex = findViewById(R.id.tv_sex);
		tvMarriageStatus = findViewById(R.id.tv_marriage_status);
		tvOnlineStatus = findViewById(R.id.tv_online_status);
		tvLoginTime = findViewById(R.id.tv_login_time);

		tvInnerSoliloquy = findViewById(R.id.tv_inner_soliloquy_text);

		tvHasChildren = findViewById(R.id.tv_haschildren);
		tvCity = findViewById(R.id.tv_city);
		tvHometown = findViewById(R.id.tv_hometown);
		tvNation = findViewById(R.id.tv_nation);
		tvHeight = findViewById(R.id.tv_height);
		tvWeight = findViewById(R.id.tv_weight);
		tvJob = findViewById(R.id.tv_job);
		tvBlood = findViewById(R.id.tv_blood);
		tvEducation = findViewById(R.id.tv_education);

		rlayoutMarriageTime = findViewById(R.id.rlayout_marriage_time);
		tvMarriageTime = findViewById(R.id.tv_marriage_time);
		tvHouse = findViewById(R.id.tv_house);
		tvCar = findViewById(R.id.tv_car);
		tvSalary = findViewById(R.id.tv_salary);
		tvSmoke = findViewById(R.id.tv_smoke);
		tvDrink = findViewById(R.id.tv_drink);
		tvHobbyText = findViewById(R.id.tv_hobby_text);

		btnPayAttention = findViewById(R.id.btn_pay_attention);
		btnPayAttention.setOnClickListener(onFollowClick);
		btnSendMessage = findViewById(R.id.btn_send_message);
		btnSendMessage.setOnClickListener(onMessageClick);
		btnBlacklist = findViewById(R.id.btn_blacklist);
		btnBlacklist.setOnClickListener(onBlacklistClick);

		layoutMoreInfo = findViewById(R.id.layout_more_info);
		tvExpand = findViewById(R.id.tv_expand);
		tvExpand.setOnClickListener(onExpandClick);

		layoutBtn = findViewById(R.id.layout_btn);
		// The follow, message and blacklist buttons are hidden when the session user is the user
		// being viewed.
		if (UserSession.getInstance().getUserOrDefault().userid == userId) {
			layoutBtn.setVisibility(View.GONE);
		}

		//ActionBar右边按钮
		View actionbarButton = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
		Button myCustomActionButton = (Button) actionbarButton.findViewById(R.id.button);
		myCustomActionButton.setText(R.string.dynamic);
		myCustomActionButton.setOnClickListener(onDynamicClick);
		ActionBar actionBar = getActionBar();
		// The custom posts button is attached only if the host activity has an action bar.
		if (actionBar != null) {
			actionBar.setCustomView(actionbarButton, new ActionBar.LayoutParams(Gravity.RIGHT));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	/**
	 * showContent, showError and showLoading each leave exactly one of the content, progress and
	 * error views visible.
	 */
	private void showContent() {
		rlayoutDetail.setVisibility(View.VISIBLE);
		pbProgress.setVisibility(View.GONE);
		layoutErrorView.setVisibility(View.GONE);
	}

	private void showError() {
		rlayoutDetail.setVisibility(View.GONE);
		pbProgress.setVisibility(View.GONE);
		layoutErrorView.setVisibility(View.VISIBLE);
	}

	private void showLoading() {
		rlayoutDetail.setVisibility(View.GONE);
		pbProgress.setVisibility(View.VISIBLE);
		layoutErrorView.setVisibility(View.GONE);
	}

	/**
	 * From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor.
	 * THREAD_POOL_EXECUTOR lets this load run alongside other tasks; below Honeycomb, execute
	 * already uses a pool.
	 */
	private void loadData() {
		// 启动异步任务
		cancelLoadData();
		loadDetailTask = new LoadDetailTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadDetailTask.execute();
		} else {
			loadDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * cancel(true) may interrupt the background request. Clearing the field marks that no load is
	 * running.
	 */
	private void cancelLoadData() {
		if (loadDetailTask != null) {
			loadDetailTask.cancel(true);
			loadDetailTask = null;
		}
	}

	/**
	 * 关注用户
	 */
	private void followUser() {
		// 启动异步任务
		cancelFollowRequest();
		followTask = new FollowTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			followTask.execute();
		} else {
			followTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 取消关注请求
	 */
	private void cancelFollowRequest() {
		if (followTask != null) {
			followTask.cancel(true);
			followTask = null;
		}
	}

	/**
	 * Sends the follow request as the session user toward userId, then updates the stored flag and
	 * the button if it succeeds.
	 */
	private class FollowTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected void onPreExecute() {
			showLoading("正在添加关注...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return requestFollow(params);
		}

		protected Result requestFollow(Void... params) {
			// The follower is the session user, or the default user returned by getUserOrDefault;
			// the target is the viewed user.
			return ApiClient.getInstance().addFollow(UserSession.getInstance().getUserOrDefault().userid, userId);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleFollowResult(result);
		}

		/**
		 * The parameter shadows the fragment's field; DetailFragment.this.result is the stored
		 * profile reply. On code 200 the stored flag becomes "\"true\"" and the button is rebound.
		 * Any other code shows the server's msg, and a null reply shows a generic failure. The
		 * button is re-enabled on every path that is not cancelled.
		 */
		protected void handleFollowResult(Result result) {
			logger.debug("onPostExecute");
			if (isCancelled()) {
				return;
			}

			hideLoading();
			if (result != null) {
				if (result.code == 200) {
					DetailFragment.this.result.isFollow = "\"true\"";
					bindFollowButton(DetailFragment.this.result);
					showToastRes(R.string.add_follow_success, Toast.LENGTH_SHORT);
					MobclickAgent.onEvent(getActivity(), "follow");
				} else {
					showToast(result.msg, Toast.LENGTH_SHORT);
				}
			} else {
				showToastRes(R.string.add_follow_failed, Toast.LENGTH_SHORT);
			}
			btnPayAttention.setEnabled(true);
		}
	}

	/**
	 * 加入黑名单
	 */
	private void blacklistUser() {
		// 启动异步任务
		cancelBlacklistRequest();
		addBlacklistTask = new AddBlacklistTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addBlacklistTask.execute();
		} else {
			addBlacklistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 取消加入黑名单请求
	 */
	private void cancelBlacklistRequest() {
		if (addBlacklistTask != null) {
			addBlacklistTask.cancel(true);
			addBlacklistTask = null;
		}
	}

	/**
	 * Sends the blacklist request and marks the stored reply as blacklisted if it succeeds.
	 */
	private class AddBlacklistTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected void onPreExecute() {
			showLoading("正在拉黑...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return requestAddBlacklist(params);
		}

		protected Result requestAddBlacklist(Void... params) {
			return ApiClient.getInstance().addBlack(UserSession.getInstance().getUserOrDefault().userid, userId);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleBlacklistResult(result);
		}

		/**
		 * Unlike the follow handler, any non-200 code or a null reply shows the same generic
		 * failure text, without the server's message.
		 */
		protected void handleBlacklistResult(Result result) {
			logger.debug("onPostExecute");
			if (isCancelled()) {
				return;
			}

			hideLoading();
			if (result != null && result.code == 200) {
				DetailFragment.this.result.isBlack = "\"true\"";
				bindBlacklistButton(DetailFragment.this.result);
				showToastRes(R.string.add_black_success, Toast.LENGTH_SHORT);
				MobclickAgent.onEvent(getActivity(), "add_blacklist");
			} else {
				showToastRes(R.string.add_black_failed, Toast.LENGTH_SHORT);
			}
			btnBlacklist.setEnabled(true);
		}
	}

	/**
	 * 取消关注
	 */
	private void unfollowUser() {
		// 启动异步任务
		cancelUnfollowRequest();
		cancelFollowTask = new CancelFollowTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			cancelFollowTask.execute();
		} else {
			cancelFollowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 取消取消关注请求
	 */
	private void cancelUnfollowRequest() {
		if (cancelFollowTask != null) {
			cancelFollowTask.cancel(true);
			cancelFollowTask = null;
		}
	}

	/**
	 * Sends the unfollow request; on success the stored flag becomes "\"false\"" and the button
	 * switches back to its follow text and icon.
	 */
	private class CancelFollowTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected void onPreExecute() {
			showLoading("正在取消关注...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return requestCancelFollow(params);
		}

		protected Result requestCancelFollow(Void... params) {
			return ApiClient.getInstance().cancelFollow(UserSession.getInstance().getUserOrDefault().userid, userId);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleCancelFollowResult(result);
		}

		/**
		 * Success requires a non-null reply with code 200; any other outcome shows the failure
		 * toast and leaves the stored flag as it was.
		 */
		protected void handleCancelFollowResult(Result result) {
			logger.debug("onPostExecute");
			if (isCancelled()) {
				return;
			}

			hideLoading();
			if (result != null && result.code == 200) {
				DetailFragment.this.result.isFollow = "\"false\"";
				bindFollowButton(DetailFragment.this.result);
				showToast("取消关注成功", Toast.LENGTH_SHORT);
				MobclickAgent.onEvent(getActivity(), "cancel_follow");
			} else {
				showToast("取消关注失败", Toast.LENGTH_SHORT);
			}
			btnPayAttention.setEnabled(true);
		}
	}

	/**
	 * 取消拉黑
	 */
	private void unblacklistUser() {
		// 启动异步任务
		cancelUnblacklistRequest();
		cancelBlacklistTask = new CancelBlacklistTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			cancelBlacklistTask.execute();
		} else {
			cancelBlacklistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 取消取消拉黑请求
	 */
	private void cancelUnblacklistRequest() {
		if (cancelBlacklistTask != null) {
			cancelBlacklistTask.cancel(true);
			cancelBlacklistTask = null;
		}
	}

	/**
	 * Sends the remove-from-blacklist request; on success the stored flag becomes "\"false\"".
	 */
	private class CancelBlacklistTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected void onPreExecute() {
			showLoading("正在取消拉黑...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return requestCancelBlacklist(params);
		}

		protected Result requestCancelBlacklist(Void... params) {
			return ApiClient.getInstance().cancelBlack(UserSession.getInstance().getUserOrDefault().userid, userId);
		}

		@Override
		protected void onPostExecute(Result result) {
			handleCancelBlacklistResult(result);
		}

		/**
		 * As with unfollowing, the flag changes only on code 200, and the blacklist button is
		 * enabled again in every case that is not cancelled.
		 */
		protected void handleCancelBlacklistResult(Result result) {
			logger.debug("onPostExecute");
			if (isCancelled()) {
				return;
			}

			hideLoading();
			if (result != null && result.code == 200) {
				DetailFragment.this.result.isBlack = "\"false\"";
				bindBlacklistButton(DetailFragment.this.result);
				showToast("取消拉黑成功", Toast.LENGTH_SHORT);
				MobclickAgent.onEvent(getActivity(), "cancel_blacklist");
			} else {
				showToast("取消拉黑失败", Toast.LENGTH_SHORT);
			}
			btnBlacklist.setEnabled(true);
		}
	}

	/**
	 * Has no onPreExecute, so each caller arranges the loading state itself; the refresh handler
	 * calls showLoading before loadData.
	 */
	private class LoadDetailTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected Result doInBackground(Void... params) {
			return requestDetail(params);
		}

		protected Result requestDetail(Void... params) {
			Result result = null;
			// If the session returns no user, result stays null, and handleDetailResult then shows
			// the error view.
			User user = UserSession.getInstance().getUserOrDefault();
			if (user != null) {
				result = ApiClient.getInstance().getUserDetailWithViewer(userId, user.userid);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			handleDetailResult(result);
		}

		protected void handleDetailResult(Result result) {
			logger.debug("onPostExecute");
			if (isCancelled()) {
				return;
			}

			// A reply without a user (a failed request) shows the error view too. The cached
			// result is stored only after the views are bound.
			if (result != null && result.user != null) {
				bindUser(result.user);
				bindFollowBlack(result);
				showContent();
				DetailFragment.this.result = result;
			} else {
				showError();
			}
		}
	}

	/**
	 * Fills the header and every profile row from one user record. An avatar URL goes to the image
	 * loader, whose listener draws the blurred background and the round avatar. Without a URL, sex
	 * 1 or 2 picks a placeholder, and any other value leaves the view as inflated.
	 */
	private void bindUser(User user) {
		avatarUrl = user.iconurl;
		if (!TextUtils.isEmpty(user.iconurl)) {
			imageLoader.displayImage(user.iconurl, avatarView);
		} else {
			if (user.sex == 1) {
				avatarView.setImageResource(R.drawable.nearby_avatar_male);
			} else if (user.sex == 2) {
				avatarView.setImageResource(R.drawable.nearby_avatar_female);
			}
		}
		// An empty profile name keeps the name from the arguments.
		if (!TextUtils.isEmpty(user.getName())) {
			userName = user.getName();
		}
		tvName.setText(userName);

		// Sex codes 1 and 2 map to the male and female labels; any other code leaves tvSex
		// unchanged.
		sex = user.sex;
		if (user.sex == 1) {
			tvSex.setText(R.string.male);
		} else if (user.sex == 2) {
			tvSex.setText(R.string.female);
		}

		tvAge.setText(String.valueOf(user.age));

		// Marriage codes: 0 is kept secret, 1 is divorced, 2 is widowed, and any other value shows
		// "other".
		String marriageStatus;
		if (user.marriageStatus == 0) {
			marriageStatus = resources.getString(R.string.keep_secret);
		} else if (user.marriageStatus == 1) {
			marriageStatus = resources.getString(R.string.divorced);
		} else if (user.marriageStatus == 2) {
			marriageStatus = resources.getString(R.string.widowed);
		} else {
			marriageStatus = resources.getString(R.string.other);
		}
		tvMarriageStatus.setText(marriageStatus);

		if (0L != 0L) {
			tvLoginTime.setText(MiscUtils.timeAgo(0L / 1000L));
		} else {
			tvLoginTime.setText("");
		}
		bindAlbum(user);
		bindInnerSoliloquy(user.getDesc());
		bindChildren(user);
		bindCity(user.province, user.city);
		bindHometown(user.hometownProvince, user.hometownCity);
		bindNation(user.nation);
		bindHeight(user.height);
		bindWeight(user.weight);
		bindJob(user.job);
		bindBlood(user.blood);
		bindEducation(user.education);
		// The marriage-time row is filled and made visible for every status except 3; for status 3
		// it keeps whatever visibility the layout gave it.
		if (user.marriageStatus != 3) {
			bindMarriageTime(user.variationTime);
		}
		bindHouse(user.hasHouse);
		bindCar(user.hasCar);
		bindSalary(user.income);
		bindSmoke(user.smoke);
		bindDrink(user.drink);
		bindHobby(user.getHobby());
	}

	/**
	 * Builds one thumbnail per '|'-separated URL in imgurl. The pipe is escaped because split
	 * takes a regular expression, in which a bare pipe means alternation. For example,
	 * "a.jpg|b.jpg" gives two thumbnails: the first has no left margin and the second gets the
	 * margin dimension as its left margin. A null or empty imgurl hides the whole strip.
	 */
	private void bindAlbum(User user) {
		int size = 0;
		List<String> images = null;
		if (!TextUtils.isEmpty(user.imgurl)) {
			// String.split drops trailing empty pieces, so "a.jpg|" yields one URL.
			images = Arrays.asList(user.imgurl.split("\\|"));
			if (images != null) {
				size = images.size();
			}
		}

		if (size == 0) {
			albumScroll.setVisibility(View.GONE);
		} else {
			int marginRight = resources.getDimensionPixelOffset(R.dimen.dynamic_image_margin_right);
			for (int i = 0; i < size; i++) {
				View photoView = LayoutInflater.from(getActivity()).inflate(R.layout.album_photo_layout, null);
				ImageView imageView = (ImageView) photoView.findViewById(R.id.iv_photo);
				imageView.setOnClickListener(onAlbumClick);
				imageView.setTag(R.id.url_list, user.imgurl);
				imageView.setTag(R.id.position, i);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (i != 0) {
					params.leftMargin = marginRight;
				}
				albumLayout.addView(photoView, params);
				imageLoader.displayImage(images.get(i), imageView);
			}
		}
	}

	/**
	 * Puts the self-introduction, or the default text when it is empty, into the same format
	 * template.
	 */
	private void bindInnerSoliloquy(String innerSoliloquy) {
		String text;
		if (!TextUtils.isEmpty(innerSoliloquy)) {
			text = String.format(resources.getString(R.string.inner_soliloquy_text), innerSoliloquy);
		} else {
			text = String.format(resources.getString(R.string.inner_soliloquy_text),
					resources.getString(R.string.default_inner_soliloquy));
		}
		tvInnerSoliloquy.setText(text);
	}

	/**
	 * The older haschild code sets the text first: 1 means have, 2 means not have, and anything
	 * else is kept secret. A hasChildNew value from 1 to 4 then overrides it. For example,
	 * haschild 1 with hasChildNew 3 shows have_daughter, while hasChildNew 0 keeps the earlier
	 * text.
	 */
	private void bindChildren(User user) {
		if (user.haschild == 1) {
			tvHasChildren.setText(resources.getString(R.string.have));
		} else if (user.haschild == 2) {
			tvHasChildren.setText(resources.getString(R.string.not_have));
		} else {
			tvHasChildren.setText(resources.getString(R.string.keep_secret));
		}

		if(user.hasChildNew==1){
			tvHasChildren.setText(resources.getString(R.string.have_no_children));
		}else if(user.hasChildNew==2){
			tvHasChildren.setText(resources.getString(R.string.have_son));
		}else if(user.hasChildNew==3){
			tvHasChildren.setText(resources.getString(R.string.have_daughter));
		}else if(user.hasChildNew==4){
			tvHasChildren.setText(resources.getString(R.string.have_both));
		}

	}

	/**
	 * Province "P" and city "C" give "P C". If province equals city, or the city is empty, the
	 * province is shown once; if only the city is set, the city is shown. When both are empty the
	 * text stays empty and the view keeps its previous text.
	 */
	private void bindCity(String province, String city) {
		String text = "";
		if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city) && !province.equals(city)) {
			text = String.format("%s %s", province, city);
		} else if (TextUtils.isEmpty(province)) {
			if (!TextUtils.isEmpty(city)) {
				text = city;
			}
		} else {
			text = province;
		}
		if (!TextUtils.isEmpty(text)) {
			tvCity.setText(text);
		}
	}

	/**
	 * Uses the same rules as bindCity, applied to the hometown row.
	 */
	private void bindHometown(String province, String city) {
		String text = "";
		if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city) && !province.equals(city)) {
			text = String.format("%s %s", province, city);
		} else if (TextUtils.isEmpty(province)) {
			if (!TextUtils.isEmpty(city)) {
				text = city;
			}
		} else {
			text = province;
		}
		if (!TextUtils.isEmpty(text)) {
			tvHometown.setText(text);
		}
	}

	private void bindNation(String nation) {
		if (!TextUtils.isEmpty(nation)) {
			tvNation.setText(nation);
		}
	}

	/**
	 * A height of 0 is kept secret. Anything up to 139, including negatives, shows under 140cm,
	 * and 201 or more shows over 200cm. Other values print as is, so 175 gives "175cm".
	 */
	private void bindHeight(int height) {
		if (height == 0) {
			tvHeight.setText(resources.getString(R.string.keep_secret));
		} else if (height <= 139) {
			tvHeight.setText("少于140cm");
		} else if (height >= 201) {
			tvHeight.setText("大于200cm");
		} else {
			tvHeight.setText(height + "cm");
		}
	}

	/**
	 * A weight of 0 is kept secret. Anything up to 39 shows under 40kg, and 101 or more shows over
	 * 100kg. Other values print as is, so 65 gives "65kg".
	 */
	private void bindWeight(int weight) {
		if (weight == 0) {
			tvWeight.setText(resources.getString(R.string.keep_secret));
		} else if (weight <= 39) {
			tvWeight.setText("少于40kg");
		} else if (weight >= 101) {
			tvWeight.setText("大于100kg");
		} else {
			tvWeight.setText(weight + "kg");
		}
	}

	private void bindJob(String job) {
		if (!TextUtils.isEmpty(job)) {
			tvJob.setText(job);
		}
	}

	private void bindBlood(String blood) {
		if (!TextUtils.isEmpty(blood)) {
			tvBlood.setText(blood);
		}
	}

	/**
	 * The numeric code is looked up in EducationLevel; a null lookup falls back to the keep-secret
	 * text.
	 */
	private void bindEducation(int education) {
		EducationLevel level = EducationLevel.getEducation(education);
		if (level != null) {
			tvEducation.setText(level.getName());
		} else {
			tvEducation.setText(resources.getString(R.string.keep_secret));
		}
	}

	/**
	 * Keeps only the first 10 characters, so a 19-character value is cut to its first 10. The row
	 * is made visible even when the value is empty, in which case the view keeps its layout text.
	 */
	private void bindMarriageTime(String marriageTime) {
		if (!TextUtils.isEmpty(marriageTime)) {
			if (marriageTime.length() > 10) {
				marriageTime = marriageTime.substring(0, 10);
			}
			tvMarriageTime.setText(marriageTime);
		}
		rlayoutMarriageTime.setVisibility(View.VISIBLE);
	}

	/**
	 * The housing code is mapped through HousingStatus; a null lookup falls back to the
	 * keep-secret text.
	 */
	private void bindHouse(int house) {
		HousingStatus housingStatus = HousingStatus.getSituation(house);
		if (housingStatus != null) {
			tvHouse.setText(housingStatus.getName());
		} else {
			tvHouse.setText(resources.getString(R.string.keep_secret));
		}
	}

	/**
	 * The car code is mapped through CarStatus; a null lookup falls back to the keep-secret text.
	 */
	private void bindCar(int car) {
		CarStatus carStatus = CarStatus.getCar(car);
		if (carStatus != null) {
			tvCar.setText(carStatus.getName());
		} else {
			tvCar.setText(resources.getString(R.string.keep_secret));
		}
	}

	/**
	 * The income code is mapped through SalaryRange; a null lookup falls back to the keep-secret
	 * text.
	 */
	private void bindSalary(int salary) {
		SalaryRange range = SalaryRange.getSalary(salary);
		if (range != null) {
			tvSalary.setText(range.getName());
		} else {
			tvSalary.setText(resources.getString(R.string.keep_secret));
		}
	}

	/**
	 * The smoking code is mapped through SmokingHabit; a null lookup falls back to the keep-secret
	 * text.
	 */
	private void bindSmoke(int smoke) {
		SmokingHabit smokingHabit = SmokingHabit.getSmoke(smoke);
		if (smokingHabit != null) {
			tvSmoke.setText(smokingHabit.getName());
		} else {
			tvSmoke.setText(resources.getString(R.string.keep_secret));
		}
	}

	/**
	 * The drinking code is mapped through DrinkFrequency; a null lookup falls back to the
	 * keep-secret text.
	 */
	private void bindDrink(int drink) {
		DrinkFrequency drinkFrequency = DrinkFrequency.getDrink(drink);
		if (drinkFrequency != null) {
			tvDrink.setText(drinkFrequency.getName());
		} else {
			tvDrink.setText(resources.getString(R.string.keep_secret));
		}
	}

	/**
	 * Fills the inner_soliloquy_text template with the hobby text, or with the keep-secret text
	 * when it is empty.
	 */
	private void bindHobby(String hobby) {
		String text;
		if (!TextUtils.isEmpty(hobby)) {
			text = String.format(resources.getString(R.string.inner_soliloquy_text), hobby);
		} else {
			text = String.format(resources.getString(R.string.inner_soliloquy_text),
					resources.getString(R.string.keep_secret));
		}
		tvHobbyText.setText(text);
	}

	/**
	 * Both buttons are bound from the same reply, so their labels always match the flags stored
	 * together.
	 */
	private void bindFollowBlack(Result result) {
		bindFollowButton(result);
		bindBlacklistButton(result);
	}

	/**
	 * Sets both the label and the left icon. The bounds are set explicitly because
	 * setCompoundDrawables uses each drawable's current bounds.
	 */
	private void bindFollowButton(Result result) {
		Drawable drawable;
		if ("\"true\"".equals(result.isFollow)) {
			btnPayAttention.setText("取消关注");
			drawable = resources.getDrawable(R.drawable.cancel_follow_icon);
		} else {
			btnPayAttention.setText("添加关注");
			drawable = resources.getDrawable(R.drawable.detail_follow_icon);
		}
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		btnPayAttention.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Only the label changes. Any value other than the exact text "\"true\"", including null,
	 * counts as not blacklisted.
	 */
	private void bindBlacklistButton(Result result) {
		if ("\"true\"".equals(result.isBlack)) {
			btnBlacklist.setText("取消拉黑");
		} else {
			btnBlacklist.setText("拉黑名单");
		}
	}
}
