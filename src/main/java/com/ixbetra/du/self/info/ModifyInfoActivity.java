/*
 * Activity that, after the base onCreate, hands the PersonalDataFragment class to
 * setContentFragment and adds nothing else.
 */
package com.ixbetra.du.self.info;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class ModifyInfoActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(PersonalDataFragment.class);
    }
}
