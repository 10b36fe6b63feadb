/*
 * Every call goes to one calls table and the Uri argument is ignored. A Uri naming a single row's
 * id therefore does not narrow the query here, unlike the device's call log provider.
 */
package com.ralranor.crmcalls;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stand-in for the phone's call log, which belongs to the device: a ContentProvider for
 * CallLog.AUTHORITY that keeps the rows inserted into it in an in-memory SQLite table and answers
 * each query with the projection, selection, arguments and order given. Registered by the tests.
 */
public class CallLogStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " type INTEGER, date INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("calls", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insert("calls", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("calls", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("calls", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
