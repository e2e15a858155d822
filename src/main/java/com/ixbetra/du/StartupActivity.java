/*
 * Splash screen that waits 2000 ms and then routes by whether PrefsStore holds a saved user. With
 * a saved user, it puts that user in UserSession and opens MainActivity. Otherwise it opens
 * LoginActivity. In both cases the splash finishes, so pressing back does not return to it.
 */
package com.ixbetra.du;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.pinyin.PrefsStore;
import com.ixbetra.du.login.LoginActivity;
import com.umeng.analytics.MobclickAgent;

public class StartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				// handle login.
				User user = PrefsStore.getInstance().getUser();
				if (user != null) {
					// Must come before starting MainActivity, whose onCreate checks UserSession
					// and sends the user to login when it finds no user.
					UserSession.getInstance().setUser(user);
					Intent toMain = new Intent(StartupActivity.this, MainActivity.class);
					startActivity(toMain);
				} else {
					Intent toLogin = new Intent(StartupActivity.this, LoginActivity.class);
					StartupActivity.this.startActivity(toLogin);
				}
				finish();
			}

		}, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}
}
