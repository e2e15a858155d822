/*
 * Fills the base user list with the users the session user follows, and turns on unfollowing by
 * long press. With no session the result is null, which shows as a load failure.
 */
package com.ixbetra.du.follow;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;

import java.util.List;

/**
 * 我的关注列表.
 */
public class FollowingListFragment extends BaseUserListFragment {

    @Override
    protected boolean canUnfollow() {
        return true;
    }

    @Override
    protected List<User> fetchUsers() {
        return UserSession.getInstance().getUserOrDefault() != null ? ApiClient.getInstance()
                .getFollows(UserSession.getInstance().getUserOrDefault().userid) : null;
    }

}
