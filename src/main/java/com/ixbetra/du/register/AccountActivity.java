/*
 * Hosts EmailFragment as this screen's whole content, the registration step asking for email and
 * password.
 */
package com.ixbetra.du.register;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

/**
 * 登录信息
 */
public class AccountActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(EmailFragment.class);
	}
}
