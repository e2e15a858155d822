/*
 * Provides a bundled region database, separate from du.db, that CityDao and ProvinceDao query.
 * init copies the raw resource into the app's files directory only when the file is missing, then
 * opens it directly. That order matters because openDatabase chooses between the file and an
 * in-memory fallback by whether the file exists. getDatabase reopens the handle after a close, and
 * release closes it.
 */
package com.ixbetra.du.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixbetra.du.R;
import com.ixbetra.du.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RegionDatabase {

	private static final Logger logger = Logger.forClass(RegionDatabase.class);

	private static RegionDatabase instance;
	
	private Context context;

	private SQLiteDatabase database;

	/**
	 * Size in bytes of each chunk copied from the resource.
	 */
	private final int bufferSize = 8192;

	private File file;
	
	public static void init(Context context){
		instance = new RegionDatabase(context);
		instance.copyFromRaw();
		instance.openDatabase();
	}
	
	public static void release(){
		instance.closeDatabase();
		instance = null;
	}
	
	public static RegionDatabase getInstance(){
		return instance;
	}

	public SQLiteDatabase getDatabase(){
		// Reopens after an earlier close so DAOs can keep calling this method.
		if(!database.isOpen()){
			openDatabase();
		}
		return database;
	}

	private RegionDatabase(Context context){
		this.context = context;
		file = new File(context.getFilesDir(), "diqu.db");
	}
	
	private void openDatabase(){
		// Without a copy an empty database in memory stands in, so no empty file keeps the next
		// init from copying.
		database = file.exists() ? SQLiteDatabase.openOrCreateDatabase(file, null)
				: SQLiteDatabase.create(null);
	}
	
	private void closeDatabase(){
		if(database.isOpen()){
			database.close();
		}
	}

	private void copyFromRaw(){
		try {
			// An existing file is kept as it is, so the resource is copied only when the file is
			// missing.
			if(!file.exists()){
				InputStream is = context.getResources().openRawResource(R.raw.diqu);
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[bufferSize];
				int count = 0;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
					fos.flush();
				}
				fos.close();
				is.close();
			}
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
			// A partial copy is removed, so the next init copies again.
			file.delete();
		}
	}
	
	
}
