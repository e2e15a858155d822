/*
 * Supplies one page of the session user's friends' dynamics from ApiClient.getFriendDynamics,
 * returning null when UserSession has no user.
 */
package com.ixbetra.du.dynamic;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Dynamic;

import java.util.List;

public class FriendsDynamicsFragment extends DynamicListFragment {

	@Override
	protected List<Dynamic> fetchDynamics(int page, int pageSize) {
		List<Dynamic> list = null;
		if(UserSession.getInstance().getUserOrDefault() != null) {
			int userId = UserSession.getInstance().getUserOrDefault().userid;
			list = ApiClient.getInstance().getFriendDynamics(userId, page, pageSize);
		}
		
		return list;
	}

}
