/*
 * Stores sender-recipient rows; save inserts new models and updates those that already have an id.
 */
package com.ixbetra.du.db;

import android.content.Context;

import java.util.List;

public class RecUserDao extends BaseDao<RecUser> {

	public RecUserDao(Context context) {
		super(context,RecUser.class);
	}

	public void save(RecUser recUser) {
		if (recUser.isNewRecord()) {
			this.insert(recUser);
		} else {
			this.update(recUser);
		}
	}
	
	/**
	 * Deletes every row for this sender and recipient pair and returns the number deleted.
	 */
	public int deleteByUsers(int sendUserId,int recUserId){
		return delete("send_user_id=? and rec_user_id=?", new String[]{String.valueOf(sendUserId),String.valueOf(recUserId)});
	}

	/**
	 * Returns null when the pair has no row; with duplicates, the first row found wins.
	 */
	public RecUser findByUsers(int sendUserId,int recUserId){
		return findFirst("send_user_id=? and rec_user_id=?", new String[]{String.valueOf(sendUserId),String.valueOf(recUserId)},null);
	}
	/**
	 * Lists the most recently saved rows first, because insert and update both refresh updated_at.
	 */
	public List<RecUser> findBySender(int sendUserId){
		return query("send_user_id=?", new String[]{String.valueOf(sendUserId)},null, null, "`updated_at` DESC");
	}

}
