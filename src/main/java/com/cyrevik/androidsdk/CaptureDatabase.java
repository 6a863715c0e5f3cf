/*
 * Queues JSON event strings in a SQLite table. insertEvent appends a row with an autoincrement id,
 * queryEvents returns every id and data pair, and deleteUpTo removes all rows whose id is at most
 * the given one.
 */
package com.cyrevik.androidsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CaptureDatabase extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public CaptureDatabase(Context context) {
        super(context, "capture", null, 3);
        this.db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE json_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from an older schema version discards every queued row.
        db.execSQL("DROP TABLE IF EXISTS json_table");
        onCreate(db);
    }

    public Cursor queryEvents() {
        return db.query("json_table", new String[]{"_id", "data"}, null, null, null, null, null);
    }

    public void insertEvent(String json) {
        ContentValues values = new ContentValues();
        values.put("data", json);
        db.insert("json_table", null, values);
    }

    public int deleteUpTo(int id) {
        return db.delete("json_table", "_id <= " + id, null);
    }
}
