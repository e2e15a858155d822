/*
 * Main tabbed screen shown after login. onCreate first checks UserSession. With no user, it
 * finishes the activities AppManager tracks and opens LoginActivity. Otherwise it builds a
 * FragmentTabHost with four tabs (nearby, message, found, self), turns off the action bar's home
 * and up navigation, and creates an UpdateChecker. The checker is released in onBackPressed and
 * again in onDestroy.
 */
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

	private UpdateChecker updateChecker;

	/**
	 * Indexed in tab order by initTabs: 0 nearby, 1 message, 2 found, 3 self.
	 */
	private int[] tabIcons = {
			R.drawable.tab_nearby_selector,
			R.drawable.tab_message_selector,
			R.drawable.tab_follow_selector,
			R.drawable.tab_self_selector
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already run at this point, so this activity is registered with
		// AppManager before finishAllActivities is called.
		if (UserSession.getInstance().getUserOrDefault() == null) {
			AppManager.getInstance().finishAllActivities();
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			// Replaces the content_frame layout set by the base class.
			setContentView(R.layout.activity_main);
			initTabs();
			ActionBar actionBar = getSupportActionBar();
			if (null != actionBar) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
				actionBar.setIcon(R.drawable.logo_main);
			}
			updateChecker = new UpdateChecker(this);
			updateChecker.cancelUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseUpdateChecker();
	}

	private void initTabs() {
		inflater = LayoutInflater.from(this);

		tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// setup must run before any addTab call. Tab fragments are placed in
		// android.R.id.tabcontent inside activity_main.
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
		Drawable icon = getResources().getDrawable(img);
		// setCompoundDrawables draws nothing unless bounds are set, so the icon gets its intrinsic
		// size before it is placed above the text.
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		tabTv.setCompoundDrawables(null, icon, null, null);
		return tabView;
	}

	private void releaseUpdateChecker() {
		// The field stays null when onCreate took the login branch.
		if (null != updateChecker){
			updateChecker.release();
		}
	}

	@Override
	public void onBackPressed() {
		// Released before super.onBackPressed, which may finish the activity.
		releaseUpdateChecker();
		super.onBackPressed();
	}

}
