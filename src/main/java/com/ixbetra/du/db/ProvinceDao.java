/*
 * Provides access to Province rows in the region database.
 */
package com.ixbetra.du.db;

import android.content.Context;

import java.util.List;

public class ProvinceDao extends BaseDao<Province> {

	public ProvinceDao(Context context) {
		super(context, Province.class);
	}
	
	/**
	 * Queries the region database instead of the DatabaseHelper one that the base findAll uses.
	 */
	@Override
	public List<Province> findAll() {
		return findAll(RegionDatabase.getInstance().getDatabase());
	}

}
