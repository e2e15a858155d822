package com.ixbetra.du;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.app.AppManager;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.message.MessageListFragment;
import com.ixbetra.du.login.LoginActivity;
import com.ixbetra.du.nearby.NearbyFragment;
import com.ixbetra.du.found.DiscoverFragment;
import com.ixbetra.du.self.SelfFragment;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.update.UpdateChecker;

public class MainActivity extends BaseFragmentActivity {

	/**
	 * Logger
	 */
	private static final Logger log = Logger.forClass(MainActivity.class);

	private FragmentTabHost tabHost;

	private LayoutInflater inflater;

	private UpdateChecker connectionManager;

	private int[] tabIcons = {
			R.drawable.tab_nearby_selector,
			R.drawable.tab_message_selector,
			R.drawable.tab_follow_selector,
			R.drawable.tab_self_selector
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (UserSession.getInstance().getUserOrDefault() == null) {
			AppManager.getInstance().finishAllActivities();
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			setContentView(R.layout.activity_main);
			handleBack();
			ActionBar actionBar = getSupportActionBar();
			if (null != actionBar) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
				actionBar.setIcon(R.drawable.logo_main);
			}
			connectionManager = new UpdateChecker(this);
			connectionManager.cancelUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopConnection();
	}

	private void handleBack() {
		inflater = LayoutInflater.from(this);

		tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		tabHost.addTab(tabHost.newTabSpec("nearby").setIndicator(createTabView(tabIcons[0], R.string.make_friends)), NearbyFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("message").setIndicator(createTabView(tabIcons[1], R.string.message)), MessageListFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("found").setIndicator(createTabView(tabIcons[2], R.string.found)), DiscoverFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("self").setIndicator(createTabView(tabIcons[3], R.string.self)), SelfFragment.class, null);
	}

	private View createTabView(int img, int txt) {
		View tabView = inflater.inflate(R.layout.tab_item, null);
		TextView tabTv = (TextView) tabView.findViewById(R.id.tv_tab);
		tabTv.setText(txt);
		Drawable img_selector = getResources().getDrawable(img);
		img_selector.setBounds(0, 0, img_selector.getIntrinsicWidth(), img_selector.getIntrinsicHeight());
		tabTv.setCompoundDrawables(null, img_selector, null, null);
		return tabView;
	}

	private void stopConnection() {
		if (null != connectionManager){
			connectionManager.release();
		}
	}

	@Override
	public void onBackPressed() {
		stopConnection();
		super.onBackPressed();
	}

}
