/*
 * Builds the settings screen: once the activity is created, initViews finds each row and the
 * logout button and attaches a click listener to each. Most rows open another activity. The update
 * row runs an UpdateChecker that lives from onCreate to onDestroy, share opens a system chooser,
 * and logout asks for confirmation before clearing the saved user, stopping the messaging services
 * and opening the login screen.
 */
package com.ixbetra.du.self.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdario.msg.client.android.CIMConnectorService;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.app.AppManager;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.login.LoginActivity;
import com.ixbetra.du.pinyin.MiscUtils;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.service.DuService;
import com.ixbetra.du.update.UpdateChecker;
import com.umeng.analytics.MobclickAgent;

public class SetupFragment extends BaseFragment {
	private RelativeLayout shareLayout;
	private RelativeLayout passwordLayout;
	private RelativeLayout blacklistLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout updateLayout;
	private RelativeLayout aboutLayout;
	private Button logoutButton;
	private TextView versionText;
	/**
	 * The host activity, cached in onCreate; the navigation listeners start their activities
	 * through it.
	 */
	private Activity activity;
	/**
	 * Created in onCreate; onDestroy calls release() on it.
	 */
	private UpdateChecker updateChecker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		updateChecker = new UpdateChecker(activity);
		
		setTitle("设置");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setup, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		updateChecker.release();
	}

	public void initViews(){
		shareLayout = findViewById(R.id.rlayout_share);
		passwordLayout = findViewById(R.id.rlayout_pwd);
		blacklistLayout = findViewById(R.id.rlayout_blacklist);
		feedbackLayout = findViewById(R.id.rlayout_feedback);
		updateLayout = findViewById(R.id.rlayout_update);
		aboutLayout = findViewById(R.id.rlayout_about_us);
		logoutButton = findViewById(R.id.btn_logout);
		
		versionText = findViewById(R.id.tv_version);
		// Shows the version name read through MiscUtils after a fixed label.
		versionText.setText("版本" + MiscUtils.getVersionName(getActivity()));
		
		shareLayout.setOnClickListener(shareListener);
		passwordLayout.setOnClickListener(modifyPasswordListener);
		blacklistLayout.setOnClickListener(blacklistListener);
		feedbackLayout.setOnClickListener(feedbackListener);
		updateLayout.setOnClickListener(updateListener);
		aboutLayout.setOnClickListener(aboutListener);
		logoutButton.setOnClickListener(logoutListener);
	}

	private View.OnClickListener rateListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			new AlertDialog.Builder(getActivity()).setTitle("评分").setMessage("亲，还不能评分呢！").setPositiveButton("确定", null).show();
		}
	};
	
	private View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A plain-text ACTION_SEND is wrapped in a chooser so the user picks the sharing app,
			// and a "share" analytics event is recorded through MobclickAgent after the chooser
			// starts.
			Intent shareInt = new Intent(Intent.ACTION_SEND);
			shareInt.setType("text/plain");
			shareInt.putExtra(Intent.EXTRA_SUBJECT, "分享");
			shareInt.putExtra(Intent.EXTRA_TEXT,"我正在使用花开二度App，你也来吧！http://www.app.example");
			shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(shareInt, "分享"));
			MobclickAgent.onEvent(getActivity(), "share");
		}
	};
	
	private View.OnClickListener modifyPasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, ModifyPasswordActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener blacklistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, BlacklistActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener feedbackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, FeedbackActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener only triggers the check; UpdateChecker handles everything after that.
			updateChecker.checkUpdate();
		}
	};
	
	private View.OnClickListener aboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, AboutUsActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener logoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens until the positive button is pressed, and the negative button just
			// dismisses the dialog.
			new AlertDialog.Builder(getActivity()).setTitle("退出").setMessage("确定要退出当前帐号吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserSession.getInstance().setUser(null); // 清空用户信息
						PrefsStore.getInstance().setUser(null);  // 清空保存的登陆用户
						
						AppManager.getInstance().finishAllActivities();
						
						// This local variable shadows the activity field and re-reads the host
						// through getActivity().
						FragmentActivity activity = getActivity();
						// Stops the CIM connector service, which DuService starts once it has a
						// server address, and DuService itself, whose onDestroy removes its
						// pending reconnects and its message listener.
						activity.stopService(new Intent(activity, CIMConnectorService.class));  // 关闭im服务
						activity.stopService(new Intent(activity, DuService.class)); // 关闭花开组件服务
						
						// 进入登陆界面
						Intent intent = new Intent(activity, LoginActivity.class);
						// LoginActivity is started last, after finishAllActivities has been asked
						// to close the existing screens.
						startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
		}
	};
	
}
