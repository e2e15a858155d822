/*
 * Hosts the post-publishing screen by setting ReleaseDynamicFragment as its content when the
 * activity is created.
 */
package com.ixbetra.du.self.dynamic;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

/**
 * 发布动态界面.
 * 
 */
public class ReleaseDynamicsActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFragment(ReleaseDynamicFragment.class);
    }

}
