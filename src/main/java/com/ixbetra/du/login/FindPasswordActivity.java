/*
 * Hosts FindPasswordFragment as its only content and leaves the whole password-reset flow to that
 * fragment.
 */
package com.ixbetra.du.login;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class FindPasswordActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentFragment(FindPasswordFragment.class);
	}
}
