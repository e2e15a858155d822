/*
 * Fills the base user list with the session user's fans. With no session the result is null, which
 * shows as a load failure, and unfollowing stays off.
 */
package com.ixbetra.du.follow;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;

import java.util.List;

/**
 * 我的粉丝列表.
 */
public class FansListFragment extends BaseUserListFragment {

    @Override
    protected List<User> fetchUsers() {
        return UserSession.getInstance().getUserOrDefault() != null ? ApiClient.getInstance()
                .getFans(UserSession.getInstance().getUserOrDefault().userid) : null;
    }

}
