/*
 * Shows LoginFragment as its whole content, where login, registration and password-reset entry all
 * live.
 */
package com.ixbetra.du.login;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class LoginActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(LoginFragment.class);
	}
}
