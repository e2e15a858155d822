/*
 * Hosts UserProtocolFragment as this screen's whole content, leaving all other setup to the base
 * activity.
 */
package com.ixbetra.du.register;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class UserProtocolActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(UserProtocolFragment.class);
	}
}
