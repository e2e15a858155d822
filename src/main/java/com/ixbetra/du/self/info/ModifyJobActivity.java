/*
 * Activity that, after the base onCreate, hands the JobFragment class to setContentFragment,
 * adding nothing else.
 */
package com.ixbetra.du.self.info;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class ModifyJobActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(JobFragment.class);
    }
}
