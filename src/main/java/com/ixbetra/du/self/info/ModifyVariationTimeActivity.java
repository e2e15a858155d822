/*
 * Activity that, after the base onCreate, hands the ModifyVariationTimeFragment class to
 * setContentFragment and adds nothing else of its own.
 */
package com.ixbetra.du.self.info;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class ModifyVariationTimeActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(ModifyVariationTimeFragment.class);
    }
}
