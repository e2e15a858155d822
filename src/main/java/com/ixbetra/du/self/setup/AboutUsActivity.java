/*
 * Shows the about screen by installing AboutUsFragment as this activity's content.
 */
package com.ixbetra.du.self.setup;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

public class AboutUsActivity extends BaseFragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(AboutUsFragment.class);
    }
    
}
