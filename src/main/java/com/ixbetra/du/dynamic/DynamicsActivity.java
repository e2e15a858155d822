/*
 * Shows DynamicsFragment as this activity's content by passing its class to the base activity's
 * setContentFragment.
 */
package com.ixbetra.du.dynamic;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class DynamicsActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(DynamicsFragment.class);
	}
}
