package com.ralranor.crmcalls;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server address of this app, kept in the app's private preferences.
 * Every read is passed through {@link HostRules}.
 */
public final class AppHostStore {
    private static final String PREFS = "crm_app";
    private static final String KEY_HOST = "crm_host";

    public static final String ACTION_CHANGE_ADDRESS =
            "com.ralranor.crmcalls.CHANGE_ADDRESS";

    private AppHostStore() {}

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller share one preferences file.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Saved address, always re-validated on read. */
    public static String get(Context context) {
        // A stored value that fails HostRules is not deleted; callers only ever see the normalized
        // result.
        return HostRules.normalize(prefs(context).getString(KEY_HOST, null));
    }

    public static void set(Context context, String host) {
        // Stores the value as given, so callers normalize first.
        prefs(context).edit().putString(KEY_HOST, host).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY_HOST).apply();
    }
}
