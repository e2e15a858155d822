/*
 * A screen whose only content is the fragment with the follow and fans tabs, set through the base
 * activity on creation.
 */
package com.ixbetra.du.follow;

import android.os.Bundle;

import com.ixbetra.du.BaseFragmentActivity;

/**
 * 我的关注和粉丝列表界面.
 */
public class FollowFansContainerActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(FollowFansFragment.class);
    }
}
