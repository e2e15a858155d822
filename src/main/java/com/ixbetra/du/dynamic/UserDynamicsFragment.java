/*
 * Lists the dynamics of the user named by the "userId" and "userName" fragment arguments read in
 * onCreate. fetchDynamics pages through getSelfDynamics with that id, and hasReleaseButton returns
 * false.
 */
package com.ixbetra.du.dynamic;

import android.os.Bundle;

import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.model.Dynamic;

import java.util.List;

public class UserDynamicsFragment extends DynamicListFragment {
	private int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with arguments; onCreate reads them with no null check.
		userId = getArguments().getInt("userId");
		String userName = getArguments().getString("userName");
		setTitle(userName + " 的动态");
	}
	
	@Override
	protected List<Dynamic> fetchDynamics(int page, int pageSize) {
		return ApiClient.getInstance().getSelfDynamics(userId, page, pageSize);
	}

	@Override
	protected boolean hasReleaseButton() {
		return false;
	}
	
	

}
