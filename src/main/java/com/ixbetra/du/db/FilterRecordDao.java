/*
 * Saves a user's filter settings and finds them by user_id; save inserts while the id is -1 and
 * updates otherwise.
 */
package com.ixbetra.du.db;

import android.content.Context;

public class FilterRecordDao extends BaseDao<FilterRecord> {

	public FilterRecordDao(Context context) {
		super(context, FilterRecord.class);
	}
	
	public void save(FilterRecord filterRecord){
		if (filterRecord.isNewRecord()) {
			this.insert(filterRecord);
		} else {
			this.update(filterRecord);
		}
	}

	/**
	 * Returns the first row for the user, or null when there is none.
	 */
	public FilterRecord findByUserId(int userId) {
		return this.findFirst("user_id=?", new String[] { String.valueOf(userId) }, null);
	}
}
