/*
 * Hosts RegisterFamilyInfoFragment as the whole screen. EmailFragment opens it after the email
 * passes its check.
 */
package com.ixbetra.du.register;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class FamilyInfoActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentFragment(RegisterFamilyInfoFragment.class);
	}
}
