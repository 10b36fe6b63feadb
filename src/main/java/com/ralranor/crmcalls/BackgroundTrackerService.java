package com.ralranor.crmcalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that records the device location between punch-in and punch-out.
 *
 * A raw LocationManager subscription (GPS and network) feeds fixes; the latest position is
 * written to live_locations/{userId} at most every 15 s, and trail points are appended to
 * location_history/{userId}/{sessionId}. Mock-provider fixes are discarded before upload.
 */
public class BackgroundTrackerService extends Service implements LocationListener {
    /**
     * Intent actions handled by onStartCommand. Any other action, or a null intent, is handled as
     * a restart from the saved session.
     */
    static final String ACTION_START = "com.mecntec.reos.TRACK_START";
    static final String ACTION_STOP = "com.mecntec.reos.TRACK_STOP";
    /**
     * Holds running, userId, username, sessionId and startedAt so a restarted process can resume
     * the same session.
     */
    static final String PREFS = "bgtrack";

    private static final String DB_URL = "https://your-project-id-default-rtdb.firebasedatabase.app";
    private static final int NOTIF_ID = 7301;
    private static final String CHANNEL = "reos_tracking";
    private static final long UPDATE_MS = 20000L;       // interval requested from each provider
    private static final float HISTORY_MIN_METERS = 50f; // movement that forces a history point
    /**
     * A stationary device still gets a history point every 5 minutes, but only when a fix arrives.
     */
    private static final long HISTORY_GAP_MS = 5 * 60_000L;
    private static final long LIVE_MIN_GAP_MS = 15_000L;
    /**
     * 16 h = 57,600,000 ms. This is also the wake lock timeout, so the lock releases itself even
     * if stopTracking never runs.
     */
    private static final long MAX_RUN_MS = 16L * 3600_000L; // safety cap for a forgotten punch-out.

    private LocationManager lm;
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private PowerManager.WakeLock wake;
    private String userId = "", username = "", sessionId = "";
    private long startedAt = 0, lastLiveAt = 0, lastHistoryAt = 0;
    private Location lastHistoryLoc = null;
    private boolean tracking = false;

    // Diagnostics uploaded to /live_locations/{userId}/dbg_svc
    private int uploads = 0, fixes = 0;
    /**
     * Holds the last 8 lines. Only touched on the net thread, and always under its own lock.
     */
    private final ArrayList<String> dbgLines = new ArrayList<>();

    static boolean isRunning(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("running", false);
    }

    /**
     * Keys must be 1 to 80 chars, with no control characters and none of the characters the
     * Realtime Database forbids in keys.
     */
    static boolean validKey(String s) {
        if (s == null || s.length() == 0 || s.length() > 80) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 0x20 || ch == '.' || ch == '$' || ch == '#' || ch == '[' || ch == ']' || ch == '/') return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) {
            beginForeground(); // OS rule: a matching startForeground() before stopping
            // After a process restart the fields are empty. Reload userId so the live marker can
            // still be deleted.
            if (userId.isEmpty()) userId = p.getString("userId", "");
            stopTracking(true);
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action) && intent != null) {
            String u = intent.getStringExtra("userId");
            String n = intent.getStringExtra("username");
            String s = intent.getStringExtra("sessionId");
            // A malformed key would break the RTDB path, so refuse to track with it
            if (!validKey(u) || !validKey(s)) {
                // A service started in the foreground must call startForeground before stopping,
                // even on rejected input.
                beginForeground();
                stopTracking(false);
                return START_NOT_STICKY;
            }
            // A repeated start for the running session keeps startedAt, so the 16 h cap counts
            // from the first start.
            boolean same = tracking && u.equals(userId) && s.equals(sessionId);
            if (tracking && !u.equals(userId)) {
                // Another user takes over: take the previous user's live marker down
                final String old = userId;
                net.execute(() -> { try { send("DELETE", "live_locations/" + Uri.encode(old), null); } catch (Exception ignored) {} });
            }
            userId = u;
            username = (n == null || n.isEmpty()) ? u : n;
            sessionId = s;
            if (!same) {
                // Fresh session: start the cap clock and persist so a system restart can resume
                startedAt = System.currentTimeMillis();
                // and write its first fix at once, whatever the previous session last wrote
                lastLiveAt = lastHistoryAt = 0;
                lastHistoryLoc = null;
                p.edit().putBoolean("running", true).putString("userId", userId).putString("username", username)
                        .putString("sessionId", sessionId).putLong("startedAt", startedAt).apply();
            }
        } else {
            // Null intent = the OS restarted us after killing the process (START_STICKY).
            // Resume from the persisted session if there is one; otherwise nothing to do.
            beginForeground();
            if (!p.getBoolean("running", false)) { stopTracking(false); return START_NOT_STICKY; }
            userId = p.getString("userId", "");
            username = p.getString("username", userId);
            sessionId = p.getString("sessionId", "");
            // A missing startedAt restarts the cap clock from now.
            startedAt = p.getLong("startedAt", System.currentTimeMillis());
            if (!validKey(userId) || !validKey(sessionId)) { stopTracking(false); return START_NOT_STICKY; }
        }

        beginForeground();
        holdWakeLock();
        beginUpdates();
        dbg("service started; gps=" + lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                + " network=" + lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                + " session=" + sessionId);
        // The system may restart the service with a null intent, which the else branch handles.
        return START_STICKY;
    }

    /**
     * Upload the last few diagnostic lines, plus the device model, to dbg_svc.
     */
    private void dbg(final String msg) {
        // Copy the id now, because the task runs later on the net thread.
        final String uid = userId;
        if (!validKey(uid)) return;
        final long now = System.currentTimeMillis();
        try {
            net.execute(() -> {
                try {
                    String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(now))
                            + " " + msg;
                    String snapshot;
                    synchronized (dbgLines) {
                        dbgLines.add(line);
                        while (dbgLines.size() > 8) dbgLines.remove(0);
                        snapshot = TextUtils.join(" | ", dbgLines)
                                + " || " + Build.MANUFACTURER + " " + Build.MODEL
                                + " sdk" + Build.VERSION.SDK_INT;
                    }
                    send("PUT", "live_locations/" + Uri.encode(uid) + "/dbg_svc", snapshot);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    private void holdWakeLock() {
        try {
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reos:tracking");
                // Not reference counted, so repeated start commands still need only one release.
                wake.setReferenceCounted(false);
            }
            if (!wake.isHeld()) wake.acquire(MAX_RUN_MS); // capped: a leaked lock can't drain the battery
        } catch (Exception ignored) {}
    }

    private void releaseWakeLock() {
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
    }

    private void beginForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is created once and reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Location while punched in",
                    NotificationManager.IMPORTANCE_LOW); // silent - no sound/heads-up
            ch.setDescription("Shown while REOS records your location between punch-in and punch-out.");
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_reos)
                .setContentTitle("REOS is recording your location")
                .setContentText("Until you punch out.")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pi)
                .build();
        // The typed startForeground overload, with its location service type, exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    private void beginUpdates() {
        // Already subscribed. Skipping avoids duplicate registrations on repeated start commands.
        if (tracking) return;
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Subscribe to GPS and network where the device has them, even when switched off, so
            // onProviderEnabled fires when one is switched on later
            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_MS, 0f, this, Looper.getMainLooper());
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_MS, 0f, this, Looper.getMainLooper());
            // Set even when no provider is enabled, so onProviderEnabled can subscribe again.
            tracking = true;
            // Use a cached fix younger than two minutes right away
            Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The cached fix goes through onLocationChanged, so the caps, mock filter and
            // throttling apply to it.
            if (last != null && System.currentTimeMillis() - last.getTime() < 120_000L) onLocationChanged(last);
        } catch (SecurityException e) {
            // Location permission missing - stop cleanly
            stopTracking(true);
        }
    }

    @Override
    public void onLocationChanged(final Location loc) {
        // Callbacks arrive on the main looper, the same thread as onStartCommand and stopTracking.
        if (loc == null || !tracking) return;
        final long now = System.currentTimeMillis();
        fixes++;
        // One provider at 20 s per fix logs about every 10 minutes (30 × 20 s). Two providers log
        // more often.
        if (fixes == 1 || fixes % 30 == 0) dbg("fix #" + fixes + " " + loc.getProvider()
                + " acc=" + loc.getAccuracy());
        // Safety caps: stay inside the punch session no matter what the punch-out signal did
        if (now - startedAt > MAX_RUN_MS || sessionExpired(now)) { stopTracking(true); return; }
        // Never log fake/spoofed positions
        boolean spoofed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? loc.isMock() : loc.isFromMockProvider();
        if (spoofed) return;

        final double lat = loc.getLatitude(), lng = loc.getLongitude();
        // Missing accuracy or speed is uploaded as 0.
        final float acc = loc.hasAccuracy() ? loc.getAccuracy() : 0f;
        final float speed = loc.hasSpeed() ? loc.getSpeed() : 0f;

        boolean writeLive = now - lastLiveAt >= LIVE_MIN_GAP_MS;
        // History point on the first fix, after HISTORY_GAP_MS, or after moving HISTORY_MIN_METERS
        boolean writeHistory = (lastHistoryLoc == null)
                || now - lastHistoryAt >= HISTORY_GAP_MS || loc.distanceTo(lastHistoryLoc) >= HISTORY_MIN_METERS;
        // Timestamps advance when a write is queued, not when it succeeds. A failed upload is not
        // retried.
        if (!writeLive && !writeHistory) return;
        if (writeLive) lastLiveAt = now;
        if (writeHistory) {
            lastHistoryAt = now;
            // Keep a copy, so the stored reference does not depend on the caller's object.
            lastHistoryLoc = new Location(loc);
        }

        final String when = new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date(now));
        // Snapshot the fields for the worker thread, since a new start command can change them.
        final String uid = userId, name = username, sid = sessionId;
        net.execute(() -> {
            try {
                if (writeLive) {
                    JSONObject o = new JSONObject();
                    o.put("latitude", lat).put("longitude", lng).put("accuracy", acc)
                     .put("speed", speed).put("updated_at", now).put("time", when)
                     .put("status", "online").put("employee_name", name);
                    // PATCH writes these fields and keeps the dbg_svc child written by dbg.
                    send("PATCH", "live_locations/" + Uri.encode(uid), o);
                }
                if (writeHistory) {
                    JSONObject h = new JSONObject();
                    h.put("latitude", lat).put("longitude", lng).put("accuracy", acc)
                     .put("speed", speed).put("captured_at", now).put("time", when);
                    // POST adds a child under a generated key, so history points never overwrite
                    // each other.
                    send("POST", "location_history/" + Uri.encode(uid) + "/" + Uri.encode(sid), h);
                }
            } catch (Exception e) {
                dbg("upload failed: " + e);
            }
        });
    }

    @Override public void onProviderEnabled(String p) {
        // Clearing the flag lets beginUpdates subscribe again and use a recent cached fix of the
        // provider that just came back.
        if (tracking) { tracking = false; beginUpdates(); } // pick up the provider that just came back
    }
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle b) {}

    // Session ids start with yyyy-MM-dd; 36 hours past midnight of the session day means a
    // forgotten punch-out
    private boolean sessionExpired(long now) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getDefault());
            // parse reads only the leading date and ignores the rest. An unparseable id gives
            // false, meaning no date-based expiry. Example: midnight of the session day + 36 h is
            // noon of the next day.
            Date d = f.parse(sessionId);
            return d != null && now - d.getTime() > 36L * 3600_000L;
        } catch (Exception e) { return false; }
    }

    private void send(String method, String path, Object body) throws Exception {
        // Realtime Database REST form: the node path plus ".json".
        // The "db_url" setting points the uploads at another server; DB_URL is the default.
        String db = getSharedPreferences(PREFS, MODE_PRIVATE).getString("db_url", DB_URL);
        HttpURLConnection c = (HttpURLConnection) new URL(db + "/" + path + ".json").openConnection();
        try {
            // HttpURLConnection may refuse PATCH: it goes as a POST with the REST API's method override
            c.setRequestMethod("PATCH".equals(method) ? "POST" : method);
            if ("PATCH".equals(method)) c.setRequestProperty("X-HTTP-Method-Override", method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A String body is sent as a JSON string literal
                String s = body instanceof String ? JSONObject.quote((String) body) : body.toString();
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) { os.write(b); }
            }
            // Reading the code completes the request. The response body is never read.
            int code = c.getResponseCode();
            // Failures of dbg_svc writes are not reported, so a failing diagnostic upload cannot
            // queue another one.
            if (code >= 400 && !path.contains("dbg_svc"))
                dbg("firebase answered " + code + " for " + method + " " + path.split("/")[0]);
        } finally {
            c.disconnect();
        }
    }

    private void stopTracking(boolean removeLiveMarker) {
        String uid = userId; // snapshot for the background delete
        if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} }
        tracking = false;
        releaseWakeLock();
        // With running cleared, a later null-intent restart stops instead of resuming.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("running", false).apply();
        if (removeLiveMarker && validKey(uid)) {
            // The single thread runs the delete after any queued uploads, then shuts itself down.
            net.execute(() -> {
                try { send("DELETE", "live_locations/" + Uri.encode(uid), null); } catch (Exception ignored) {}
                net.shutdown();
            });
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} }
        releaseWakeLock();
        // shutdown lets queued tasks finish and does not interrupt them.
        net.shutdown();
        super.onDestroy();
    }
}
