/*
 * Owns the "messages.db" SQLite file, which holds a single notifs table of notification text with
 * channel, time and date as text columns. Instances go through SQLiteOpenHelper, which creates the
 * table on first open. The static methods instead reach the file by a fixed absolute path and need
 * no instance.
 */
package com.misanor.mercedes.driver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DatabaseHelper2 extends SQLiteOpenHelper {


    public static final String TABLE_NAME = "notifs";
    public static final String	KEY_ID = "_id";
    public static final String	KEY_NOTIFICATIONS = "notification";
    public static final String	KEY_CHANNEL = "channel";
    public static final String	KEY_TIME = "time";
    public static final String	KEY_DATE = "date";

    private static final String DATABASE_PATH = "/data/data/com.misanor.mercedes.driver/databases/";
    private static final String DATABASE_NAME = "messages.db";

    private SQLiteDatabase mDb;

    public DatabaseHelper2(Context context) {
        // Schema version 1; onUpgrade is empty, so raising the version would leave the table
        // unchanged.
        super(context, DATABASE_NAME, null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String create = "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NOTIFICATIONS + " TEXT," +KEY_CHANNEL+" TEXT,"+ KEY_TIME + " TEXT," +KEY_DATE+ " TEXT);";
        db.execSQL(create);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Throws an SQLiteException if the table does not exist, since no IF EXISTS is used.
     */
    public void Drop(SQLiteDatabase db) {
        String nuke = "DROP TABLE " + TABLE_NAME+";";
        db.execSQL(nuke);
    }

    public static SQLiteDatabase getDatabase(){
        // Opens a separate read-only connection, which the caller must close.
        return SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null,SQLiteDatabase.OPEN_READONLY);
    }

    public static boolean isDatabaseExists() {

        return new File(DATABASE_PATH + DATABASE_NAME).exists();
    }

    /**
     * Returns id, notification, date and time, but not channel, with the newest id first; the
     * caller owns the cursor and must close it.
     */
    public Cursor fetchAllCalls() {
        mDb = getReadableDatabase();

        return mDb.query(TABLE_NAME, new String[] { KEY_ID,KEY_NOTIFICATIONS, KEY_DATE,KEY_TIME}, null, null, null, null, KEY_ID+" Desc");

    }





}
