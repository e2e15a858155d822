package com.ixbetra.du.dynamic;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Dynamic;

import java.util.List;

public class UserDynamicListFragment extends DynamicListFragment {

	/**
	 * Loads the all-dynamics feed ("全部动态" tab) for the session user. A null user yields null,
	 * which the base treats as a failed load.
	 */
	@Override
	protected List<Dynamic> fetchDynamics(int page, int pageSize) {
		List<Dynamic> list = null;
		if(UserSession.getInstance().getUserOrDefault()!=null){
			int userId = UserSession.getInstance().getUserOrDefault().userid;
			list = ApiClient.getInstance().getAllDynamics(userId, page, pageSize);
		}

		return list;
	}
}
