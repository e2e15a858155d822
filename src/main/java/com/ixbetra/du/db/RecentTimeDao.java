/*
 * Saves RecentTime rows and finds one by user_id; save inserts while the id is -1 and otherwise
 * updates that row.
 */
package com.ixbetra.du.db;

import android.content.Context;

public class RecentTimeDao extends BaseDao<RecentTime> {

	public RecentTimeDao(Context context) {
		super(context,RecentTime.class);
	}

	public void save(RecentTime recentTime) {
		if (recentTime.isNewRecord()) {
			this.insert(recentTime);
		} else {
			this.update(recentTime);
		}
	}
	
	/**
	 * Returns null when the user has no row.
	 */
	public RecentTime findByUserId(int userId){
		return findFirst("user_id=?", new String[]{String.valueOf(userId)},null);
	}

}
