/*
 * Lists the session user's own dynamics: fetchDynamics loads a page through
 * ApiClient.getSelfDynamics with the session user's id and returns null without a user.
 * isDeletable returns true, and onCreate sets the title.
 */
package com.ixbetra.du.dynamic;

import android.os.Bundle;

import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Dynamic;

import java.util.List;

public class MyDynamicsFragment extends DynamicListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.my_dynamics);
	}
	
	@Override
	protected List<Dynamic> fetchDynamics(int page, int pageSize) {
		List<Dynamic> list = null;
		if(UserSession.getInstance().getUserOrDefault() != null) {
			int userId = UserSession.getInstance().getUserOrDefault().userid;
			list = ApiClient.getInstance().getSelfDynamics(userId, page, pageSize);
		}
		
		return list;
	}

	@Override
	protected boolean isDeletable() {
		return true;
	}
	
	

}
