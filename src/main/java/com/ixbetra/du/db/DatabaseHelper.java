/*
 * Owns the app's du.db SQLite file as a process-wide singleton. init registers the model classes
 * and then constructs the helper. The constructor opens the writable database, which triggers
 * onCreate or onUpgrade, and both build tables from the registered classes' @Column fields.
 * BaseDao captures getInstance when it is constructed, so init must come first; release clears the
 * registry and closes the handle.
 */
package com.ixbetra.du.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixbetra.du.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 3;
	
	private static final String DATABASE_NAME = "du.db";
	
	private static final Logger logger = Logger.forClass(DatabaseHelper.class);
	
	/**
	 * Must be filled before the constructor runs, because opening the database can call
	 * createAllTables, which walks this list.
	 */
	private static List<Class<? extends BaseModel>> registeredClasses =
			new ArrayList<Class<? extends BaseModel>>();
	
	private static DatabaseHelper instance = null;
	
	private SQLiteDatabase database = null;

	public static void init(Context context){
		assert instance == null;

		logger.info("init.");

		register(RecUser.class);
		register(DuMessage.class);
		register(RecentTime.class);
		register(FilterRecord.class);
		
		instance = new DatabaseHelper(context);
	}
	
	public static void release(){
		logger.info("fini.");
		
		if(registeredClasses.size() > 0){
			registeredClasses.clear();
		}
		
		instance.close();
		
		instance = null;
	}
	
	public static DatabaseHelper getInstance(){
		return instance;
	}
	
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening here runs onCreate or onUpgrade synchronously, and the handle stays open until
		// close is called.
		database = getWritableDatabase();

		logger.info("construction. database.version={}", DATABASE_VERSION);
	}

	@Override
	public void close() {
		database.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.debug("onCreate.");

		createAllTables(db);
	}

	/**
	 * Only CREATE TABLE IF NOT EXISTS is run, so an upgrade adds tables for newly registered
	 * classes but leaves existing tables and their columns unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logger.info("onUpgrade. {} => {}", oldVersion, newVersion);

		createAllTables(db);
	}

	/**
	 * Registering a class twice keeps a single entry, so each pass creates each table only once.
	 */
	private static void register(Class<? extends BaseModel> model){
		logger.info("register {}.", model.getName());
		if(!registeredClasses.contains(model)){
			registeredClasses.add(model);
		}
	}

	private  void createTable(SQLiteDatabase database, Class<? extends BaseModel> model) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS " + BaseModel.getTableName(model) + " ( ");
		
		Field[] declaredFields = model.getFields();
		if (declaredFields != null && declaredFields.length > 0) {
			for (int i = 0; i < declaredFields.length; i++) {
				Field field = declaredFields[i];
				if (field == null) {
					continue;
				}
				Column column = field.getAnnotation(Column.class);
				if (column == null) {
					continue;
				}
				// For RecentTime this appends pieces such as `user_id` INTEGER NOT NULL and `_id`
				// INTEGER PRIMARY KEY autoincrement in getFields order, each followed by a comma.
				sb.append("`" + BaseDao.columnName(field, column) + "` " + column.type().toString() + " ");
				
				if (!column.nullable()) {
					sb.append("NOT NULL ");
				}
				if (column.primaryKey()) {
					sb.append("PRIMARY KEY ");
				}
				if (column.autoIncrement()) {
					sb.append("autoincrement");
				}
				sb.append(",");
			}
		}
		// Removes the comma after the last column before the parenthesis is closed.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(" )");

		String sql = sb.toString();

		logger.info("create table. sql={}", sql);

		database.execSQL(sql);
	}
	
	private void createAllTables(SQLiteDatabase database){
		for(Class<? extends BaseModel> model : registeredClasses){
			createTable(database, model);
		}
	}

}
