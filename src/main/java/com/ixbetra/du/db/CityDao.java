/*
 * Provides access to City rows in the region database rather than du.db.
 */
package com.ixbetra.du.db;

import android.content.Context;

import java.util.List;

public class CityDao extends BaseDao<City> {

	public CityDao(Context context) {
		super(context,City.class);
	}
	/**
	 * Returns every city whose father_id equals fatherId, with no ordering given.
	 */
	public List<City> findByFatherId(int fatherId){
		RegionDatabase database = RegionDatabase.getInstance();
		return query(database.getDatabase(), "father_id=?" ,new String[]{String.valueOf(fatherId)}, null, null, null);
	}

}
