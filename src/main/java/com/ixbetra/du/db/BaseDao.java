/*
 * Maps BaseModel subclasses to SQLite rows by reflection over their public @Column fields. The
 * constructor derives the table name and collects the annotated fields once. insert and update
 * turn a model into ContentValues through putValue, and every query path rebuilds entities through
 * readAll, readEntity and readValue. Calls use the DatabaseHelper instance captured at
 * construction unless a database is passed in, so DatabaseHelper.init must run before a DAO is
 * built. An optional row cap makes insert reuse the least recently updated row.
 */
package com.ixbetra.du.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixbetra.du.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseDao<T extends BaseModel> {

    private static final Logger logger = Logger.forClass(BaseDao.class);

    private DatabaseHelper dbHelper;

    private String tableName;

    private List<Field> fields = new ArrayList<Field>();

    private List<String> columnNames = new ArrayList<String>();

    /**
     * Zero or below means no cap, because insert only counts rows when this is positive.
     */
    private int maxRows;//最大个数

    private Class<T> entityClass;

    public BaseDao(Context context, Class<T> type) {
        this(context, type, -1);
    }

    public BaseDao(Context context, Class<T> type, int maxRows) {
        entityClass = type;
        tableName = BaseModel.getTableName(type);
        this.maxRows = maxRows;
        this.dbHelper = DatabaseHelper.getInstance();
        collectColumns();
    }


    public long insert(T model) {
        return insert(model, null);
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, or -1 when the cap forced a reuse, the insert
     * failed or a field could not be read. The new id is not written back into model.id.
     */
    public long insert(T model, SQLiteDatabase database) {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        //number of records has reached its maximum, find and update the oldest record.
        if (maxRows > 0 && count(database) >= maxRows) {
            // With maxRows 100 and 100 rows present, the row with the smallest updated_at takes
            // this model's values under its own _id. findOldest and update use the helper's
            // database, not the one passed in.
            model.id = findOldest().id;
            model.createdAt = currentTime();
            update(model);

            return -1;
        }

        try {
            ContentValues cv = new ContentValues();
            // Both timestamps get the same millisecond value, so a fresh row's updated_at equals
            // its creation time.
            model.createdAt = currentTime();
            model.updatedAt = model.createdAt;

            for (Field field : fields) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                // The id field is left out so SQLite assigns _id from the autoincrement primary
                // key.
                if (!field.getName().equals("id")) {
                    putValue(model, cv, field, column);
                }
            }
            return database.insert(tableName, null, cv);

        } catch (IllegalAccessException e) {
            logger.warn(e);
        }
        return -1;
    }

    //finds the record updated least recently.
    public T findOldest() {
        // Ascending updated_at puts the least recently written row first.
        List<T> list = query(null, null, null, null, quote("updated_at") + " ASC");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Counts by fetching every row and reading the cursor size; a null database falls back to the
     * helper's readable one.
     */
    public int count(SQLiteDatabase database) {
        if (database == null) {
            database = dbHelper.getReadableDatabase();
        }
        Cursor cursor = database.query(tableName, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The ? placeholders in selection are bound in order from selectionArgs; returns 0 if no
     * cursor comes back.
     */
    public int count(String selection, String[] selectionArgs) {

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(tableName, null, selection, selectionArgs, null, null, null);
        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public int delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.delete(tableName, whereClause, whereArgs);
    }

    public int update(T model) {
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Only updatedAt is refreshed; createdAt keeps whatever value the model holds.
            model.updatedAt = currentTime();
            for (Field field : fields) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                // Every column is written, _id included, so the id is rewritten with the same
                // value it is matched on.
                putValue(model, cv, field, column);
            }
            // Matches the row by model.id and returns the number of rows changed, which is 0 when
            // no row has that id.
            return database.update(
                    tableName, cv, quote("_id") + " = ?", new String[]{Long.toString(model.id)});
        } catch (IllegalAccessException e) {
            logger.warn(e);
        }
        return 0;
    }

    public List<T> findAll() {
        // An empty selection adds no WHERE clause, so every row comes back, with no ordering
        // given.
        return query("", null, null, null, null);
    }

    public List<T> findAll(SQLiteDatabase database) {
        return query(database, "", null, null, null, null);
    }

    /**
     * Returns the first matching record, or null if none matches.
     */
    public T findFirst(String selection, String[] selectionArgs, String orderBy) {
        List<T> list = query(selection, selectionArgs, null, null, orderBy);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The column name is quoted and the value bound as a string argument; only the first match is
     * returned, with no ordering given.
     */
    public T findBy(String column, String value) {
        List<T> list = query(
                quote(column) + " = ?", new String[]{value}, null, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns an empty list when nothing matches and null only if no cursor comes back; the cursor
     * is closed before returning.
     */
    public List<T> query(String selection, String[] selectionArgs, String groupBy,
                          String having, String orderBy) {

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(tableName, null, selection, selectionArgs,
                groupBy, having, orderBy);

        List<T> list = null;

        if (cursor != null) {
            list = readAll(cursor);
            cursor.close();
        }
        return list;
    }

    /**
     * Same as the other query, but against a database the caller supplies, which lets CityDao and
     * ProvinceDao read the region database.
     */
    public List<T> query(SQLiteDatabase database, String selection, String[] selectionArgs, String groupBy,
                          String having, String orderBy) {

        Cursor cursor = database.query(tableName, null, selection, selectionArgs,
                groupBy, having, orderBy);

        List<T> list = null;

        if (cursor != null) {
            list = readAll(cursor);
            cursor.close();
        }
        return list;
    }

    /**
     * Shared with DatabaseHelper.createTable so the table definition and the DAO agree on names.
     * An empty name falls back to the field name, so Area's field area maps to the column area.
     */
    public static String columnName(Field field, Column column) {
        String name = column.name();
        if (TextUtils.isEmpty(name)) {
            name = field.getName();
        }
        return name;
    }

    public List<T> readAll(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        while (cursor.moveToNext()) {
            T entity = readEntity(cursor);
            if (entity != null) {
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * A column missing from the cursor, or a BLOB column, yields null, which leaves the field at
     * its default. INTEGER is read as long and REAL as float.
     */
    public Object readValue(Cursor cursor, Column column, String fieldName) {
        Object value = null;
        int index = cursor.getColumnIndex(fieldName);
        if (index == -1) {
            return null;
        }
        switch (column.type()) {
            case INTEGER:
                value = cursor.getLong(index);
                break;

            case REAL:
                value = cursor.getFloat(index);
                break;

            case TEXT:
                value = cursor.getString(index);
                break;

            default:
                break;
        }
        return value;
    }

    /**
     * Builds each entity with its public no-argument constructor and fills every annotated field
     * the cursor holds.
     */
    public T readEntity(Cursor cursor) {
        T entry = null;
        try {
            entry = entityClass.newInstance();
        } catch (IllegalAccessException e) {
            logger.warn(e);
        } catch (InstantiationException e) {
            logger.warn(e);
        }
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            String name = columnName(field, column);
            try {
                Object value = readValue(cursor, column, name);
                if (value == null) {
                    continue;
                }
                // INTEGER values arrive as Long, so int fields such as City.cityID need narrowing
                // (Long 42 becomes int 42), while long fields take the Long directly.
                if (field.getType().equals(int.class)) {
                    field.set(entry, ((Long) value).intValue());
                } else {
                    field.set(entry, value);
                }
            } catch (IllegalArgumentException e) {
                logger.warn(e);
            } catch (IllegalAccessException e) {
                logger.warn(e);
            }


        }
        return entry;
    }

    /**
     * Runs once from the constructor; the collected list is reused for every later read and write.
     */
    private void collectColumns() {
        for (Field field : entityClass.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            fields.add(field);
            columnNames.add(columnName(field, column));
        }
    }

    /**
     * The ContentValues key is the backtick-quoted column name.
     */
    private void putValue(T model, ContentValues cv, Field field, Column column) throws IllegalAccessException {
        String name = quote(columnName(field, column));
        switch (column.type()) {
            case INTEGER:
                Object o = field.get(model);
                // int fields box to Integer and long fields box to Long; both are stored as SQL
                // INTEGER.
                if (o instanceof Integer) {
                    cv.put(name, (Integer) o);
                } else {
                    cv.put(name, (Long) o);
                }

                break;

            case REAL:
                // REAL fields must be of type float, because the boxed value is cast to Float.
                cv.put(name, (Float) field.get(model));
                break;

            case TEXT:
                // A null field is stored as SQL NULL, or as "" where the column is NOT NULL.
                String text = (String) field.get(model);
                cv.put(name, text != null || column.nullable() ? text : "");
                break;

            default:
                break;
        }

    }

    /**
     * Backticks are SQLite identifier quoting, used here for column names in values, WHERE clauses
     * and ORDER BY clauses.
     */
    private String quote(String name) {
        return "`" + name + "`";
    }

    /**
     * Milliseconds since the epoch, which is the unit of created_at and updated_at.
     */
    private long currentTime() {
        return new Date().getTime();
    }

}
