/*
 * Hosts ChatFragment as the whole screen by passing its class to the base activity once the
 * standard creation has run.
 */
package com.ixbetra.du.chat;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class ChatActivity extends BaseFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(ChatFragment.class);
	}
}
