/*
 * Base activity for the app's screens. Each instance registers with AppManager when created and
 * unregisters when destroyed, hosts a single fragment in the content_frame container, and reports
 * resume and pause to MobclickAgent analytics. setContentFragment places a BaseFragment built from
 * the launching intent's extras, and onNewIntent rebuilds the current fragment with the new
 * extras. Back navigation, from the hardware key or the action bar home button, is first offered
 * to an optional BackHandler given through setBackHandler. DuService is started whenever
 * UserSession has a user.
 */
package com.ixbetra.du;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixbetra.du.app.AppManager;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.service.DuService;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends SherlockFragmentActivity {

	/**
	 * Logger
	 */
	private static final Logger log = Logger.forClass(BaseFragmentActivity.class);

	/**
	 * Optional. When it is null, back and home fall through to the default behaviour. Only one
	 * handler is held, so each setBackHandler call replaces the previous one.
	 */
	private BackHandler backHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate. [{}]", getClass().getSimpleName());
		// Paired with removeActivity in onDestroy, so AppManager's list holds only activities that
		// have not been destroyed.
		AppManager.getInstance().addActivity(this);
		// Subclasses may call setContentView again afterwards, which replaces this layout;
		// MainActivity does so.
		setContentView(R.layout.content_frame);
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
		}
		// The service starts only when the session already has a user, so screens shown before
		// login skip it.
		if (UserSession.getInstance().getUserOrDefault() != null) {
			log.info("start DuService.");
			startService(new Intent(this, DuService.class));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		log.debug("onStart. [{}]", getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("onResume. [{}]", getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		log.debug("onPause. [{}]", getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		log.debug("onStop. [{}]", getClass().getSimpleName());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		log.debug("onRestart. [{}]", getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log.debug("onDestroy. [{}]", getClass().getSimpleName());
		AppManager.getInstance().removeActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		log.debug("onNewIntent. [{}]", getClass().getSimpleName());
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
		if (currentFragment != null) {
			// The fragment now in the frame is created again from its class, with the new intent's
			// extras, so a reused screen shows the new arguments. An empty frame is left alone.
			Fragment newFragment = Fragment.instantiate(this, currentFragment.getClass().getName(), intent.getExtras());
			fragmentManager.beginTransaction().replace(R.id.content_frame, newFragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				FragmentManager fragmentManager = getSupportFragmentManager();
				// Back stack entries are popped first, then the BackHandler is asked, and the
				// activity finishes only if neither one consumed the press. Home is always
				// reported as handled.
				if (fragmentManager.getBackStackEntryCount() > 0){
					fragmentManager.popBackStack();
				} else if (backHandler == null || !backHandler.handleBack()) {
					finish();
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	protected void setContentFragment(Class<? extends BaseFragment> fragmentClazz) {
		Intent intent = getIntent();
		// Uses null arguments when there is no launching intent.
		setContentFragment(fragmentClazz, null != intent ? intent.getExtras() : null);
	}

	protected void setContentFragment(Class<? extends BaseFragment> fragmentClazz, Bundle args) {
		log.debug("set content fragment. class={}", fragmentClazz.getName());
		FragmentManager fm = getSupportFragmentManager();
		// A re-created activity keeps the fragment restored with its saved state.
		if (fragmentClazz.isInstance(fm.findFragmentById(R.id.content_frame))) {
			return;
		}
		Fragment fragment = Fragment.instantiate(this, fragmentClazz.getName(), args);
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		boolean handled;
		// With no handler, or a handler that returns false, the default back behaviour runs.
		if (backHandler != null) {
			handled = backHandler.handleBack();
		} else {
			handled = false;
		}
		if (!handled) {
			super.onBackPressed();
		}
	}

	public void setBackHandler(BackHandler backHandler) {
		this.backHandler = backHandler;
	}

	public interface BackHandler {
		boolean handleBack();
	}

}
