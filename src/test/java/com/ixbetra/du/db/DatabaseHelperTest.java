package com.ixbetra.du.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseHelperTest {

    @After
    public void tearDown() {
        DatabaseHelper.release();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }

    @Test
    public void createsOneTablePerModelWithItsColumns() {
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // containsAll lets these tables have further columns; only filter_records is pinned to an
        // exact count.
        assertTrue(columns(db, "rec_users").containsAll(Arrays.asList(
                "_id", "created_at", "updated_at", "send_user_id", "rec_user_id", "name", "sex", "icon_url")));
        assertTrue(columns(db, "du_messages").containsAll(Arrays.asList(
                "self_id", "user_id", "content", "show_time", "create_time", "is_send", "is_read", "state", "file_uri")));
        assertTrue(columns(db, "recent_times").containsAll(Arrays.asList("user_id", "time")));
        assertEquals(11, columns(db, "filter_records").size());
    }

    /** A null text field is kept as NULL, or as "" in a NOT NULL column, never as "null". */
    @Test
    public void nullTextIsNotStoredAsTheWordNull() {
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        RecUserDao users = new RecUserDao(RuntimeEnvironment.getApplication());
        RecUser user = new RecUser();
        user.sendUserId = 1;
        user.recUserId = 2;
        // The name is never set, so it reaches save as null.
        users.save(user);
        // The stored name reads back as NULL rather than as the word null.
        assertNull(users.findByUsers(1, 2).name);
        DuMessageDao messages = new DuMessageDao(RuntimeEnvironment.getApplication());
        DuMessage text = new DuMessage();
        text.selfId = 1;
        text.userId = 2;
        text.content = "hi";
        messages.save(text);
        // fileUri was never set; its column is NOT NULL, so it is stored and read back as an empty
        // string.
        assertEquals("", messages.findLatest(1, 2).fileUri);
    }
}
