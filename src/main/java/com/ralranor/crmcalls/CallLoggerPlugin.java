/*
 * Reads call-log rows newer than a saved date and hands them to the page as one "calls" event.
 * onPageLoaded checks call-log access, queries rows with DATE above the stored date in ascending
 * order, and builds one object per row. It then moves the stored date to the last row's and
 * notifies listeners with retain set, so an event sent before the page adds its listener is held
 * for it. The saved date lives in private preferences that outlast each launch.
 */
package com.ralranor.crmcalls;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hands the phone's calls to the CRM page so it can record call times and durations with the
 * assigned leads. Page API: addListener("calls", ({calls}) => ...), each call
 * {number, name, type, date, duration}; an event waits for its listener.
 */
@CapacitorPlugin(name = "CallLogger")
public class CallLoggerPlugin extends Plugin {

    private static final String EVENT = "calls";
    private static final String PREFS = "calllogger";
    // Date of the newest call already handed on, so no call is sent twice.
    private static final String KEY_LAST_DATE = "last_date";

    /** Called by MainActivity after every page load and when call-log access is granted. */
    public void onPageLoaded() {
        // Without call-log access it returns before touching the saved date, so calls made while
        // access is denied are still newer than it once access comes back.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 on first run, so every row is newer and the first load sends the whole log.
        long last = p.getLong(KEY_LAST_DATE, 0);
        JSArray calls = new JSArray();
        // Ascending order makes the last row read the newest, which is why last can simply take
        // each row's date in turn.
        try (Cursor c = getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                        CallLog.Calls.DATE, CallLog.Calls.DURATION},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(last)},
                CallLog.Calls.DATE + " ASC")) {
            // A null cursor sends nothing and keeps the saved date.
            if (c == null) return;
            while (c.moveToNext()) {
                JSObject call = new JSObject();
                // Column indexes follow the projection order: number, cached name, type, date,
                // duration.
                call.put("number", c.getString(0));
                call.put("name", c.getString(1));
                call.put("type", c.getInt(2));
                call.put("date", c.getLong(3));
                call.put("duration", c.getLong(4));
                calls.put(call);
                last = c.getLong(3);
            }
        }
        // No new rows means no event and no write.
        if (calls.length() == 0) return;
        // Rows dated 1000 and 2000 store 2000, so the next query asks only for DATE > 2000.
        p.edit().putLong(KEY_LAST_DATE, last).apply();
        JSObject data = new JSObject();
        data.put("calls", calls);
        notifyListeners(EVENT, data, true);
    }
}
