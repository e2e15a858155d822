/*
 * Shows FilterFragment as its whole content, and the fragment itself sets this activity's result.
 */
package com.ixbetra.du.nearby;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class FilterActivity extends BaseFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentFragment(FilterFragment.class);
	}
}
