/*
 * Wraps a SQLite database named capture, at schema version 1, whose single table json_table serves
 * as a store of beacon strings: insert one, read all, or delete all.
 */
package com.cyrevik.androidsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BeaconDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public BeaconDatabase(Context context) {
        super(context, "capture", null, 1);

        // The writable handle is opened once, here; on first use this runs onCreate to make the
        // table.
        db = this.getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE json_table (beacon TEXT, rssi TEXT);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    public Cursor queryBeacons() {
        // Returns a cursor over the beacon column of every row, with no ordering; the caller must
        // close it.
        return db.query(
                "json_table",
                new String[]{"beacon"},
                null,
                null,
                null,
                null,
                null
        );

    }


    public void insertBeacon(String beacon) {
        ContentValues values = new ContentValues();

        // Only the beacon column is filled, so rssi stays null for these rows.
        values.put("beacon", beacon);

        db.insert("json_table", null, values);
    }

    public void clearBeacons() {
        db.delete("json_table", null, null);
    }


}
