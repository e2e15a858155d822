/*
 * Shows SendImageFragment as this screen's content, set through the base activity after its own
 * creation runs.
 */
package com.ixbetra.du.chat;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class SendImageActivity extends BaseFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(SendImageFragment.class);
	}
}
