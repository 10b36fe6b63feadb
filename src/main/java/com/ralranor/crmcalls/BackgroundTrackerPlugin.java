/*
 * Drives the location-recording permission flow and start and stop of BackgroundTrackerService for
 * the web page. requestPermissions stores user, name and session, waits while MainActivity's
 * permission UI is busy, may show a disclosure dialog, then asks for location, background location
 * and notifications in turn through chained permission callbacks. Each path ends in finish, which
 * clears flowActive, starts recording when location is granted and the user and session keys are
 * valid, clears the stored values and resolves with state(). start and stop control the service
 * directly, and openBatterySettings opens the system battery screens.
 */
package com.ralranor.crmcalls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Web API:
 *  - status(): {running, location, background, notifications, batteryIgnored, nativeDisclosure}
 *  - requestPermissions(): shows the in-app location disclosure when needed,
 *    then asks for location, background location and notifications
 *  - start(): starts the location recording service
 *  - stop(): stops the location recording service
 *  - openBatterySettings(): opens battery optimization screen
 */
@CapacitorPlugin(
    name = "BackgroundTracker",
    permissions = {
        @Permission(strings = { Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION }, alias = "location"),
        @Permission(strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, alias = "background"),
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications")
    }
)
public class BackgroundTrackerPlugin extends Plugin {

    // True while the permission flow is running.
    private static volatile boolean flowActive = false;
    // Static so other classes can ask without an instance; volatile so reads from other threads
    // see the latest value.
    public static boolean isFlowActive() { return flowActive; }

    // These three are filled by requestPermissions and read by finish; a second request before the
    // first finishes overwrites them.
    private String pendingUser;
    private String pendingName;
    private String pendingSession;
    // Main-thread handler used for the 500 ms polling in waitForFreeScreen.
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Set when the calling page reports that the user already confirmed;
    // the native disclosure dialog is then skipped.
    private boolean confirmedByPage = false;

    // The "location" alias groups both the fine and the coarse location permission.
    private boolean fineOk() {
        return getPermissionState("location") == PermissionState.GRANTED;
    }

    private boolean backgroundOk() {
        // Below Android 10 there is no separate background permission, so this counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || getPermissionState("background") == PermissionState.GRANTED;
    }

    private boolean notificationsOk() {
        // Below Android 13 notifications need no runtime permission, so this counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED;
    }

    private boolean batteryIgnored() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the check reports true rather than asking the user to change
        // anything.
        return pm == null || pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    private JSObject state() {
        JSObject r = new JSObject();
        r.put("running", BackgroundTrackerService.isRunning(getContext()));
        r.put("location", fineOk());
        r.put("background", backgroundOk());
        r.put("notifications", notificationsOk());
        r.put("batteryIgnored", batteryIgnored());
        // The disclosure is shown natively by this plugin.
        r.put("nativeDisclosure", true);
        return r;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state());
    }

    /**
     * Requests permissions one at a time: fine location (after the
     * disclosure), then background location, then notifications.
     */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        pendingUser = call.getString("userId");
        pendingName = call.getString("username");
        pendingSession = call.getString("sessionId");
        // A missing or null "confirmed" counts as false, so the native disclosure is shown when
        // needed.
        confirmedByPage = Boolean.TRUE.equals(call.getBoolean("confirmed", false));

        // With everything granted no dialog is shown, but finish may still start recording with
        // the given ids.
        if (fineOk() && backgroundOk() && notificationsOk()) {
            finish(call);
            return;
        }

        // Set before waiting so the flag covers the whole flow, including the polling.
        flowActive = true;
        waitForFreeScreen(call, 0);
    }

    /**
     * Waits, for up to 30 seconds, until MainActivity's permission UI is no
     * longer busy before starting the flow.
     */
    private void waitForFreeScreen(final PluginCall call, int waitedMs) {
        Activity activity = getActivity();
        // Without a usable activity no dialog can be shown, so the flow ends and resolves with the
        // current state.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            finish(call);
            return;
        }
        // Polls every 500 ms: waitedMs goes 0, 500, ... 30000, and at 30000 the check fails, so
        // after 60 delayed retries the flow goes on even if the UI is still busy.
        if (activity instanceof MainActivity
                && ((MainActivity) activity).permissionUiBusy()
                && waitedMs < 30000) {
            ui.postDelayed(() -> waitForFreeScreen(call, waitedMs + 500), 500);
            return;
        }
        // The disclosure is shown only when fine location is missing and the
        // page did not confirm.
        if (fineOk() || confirmedByPage) {
            // The disclosure is skipped when location is already granted, or when the page has
            // already confirmed.
            askNext(call);
        } else {
            showDisclosure(activity, call);
        }
    }

    /**
     * User-facing disclosure shown before the system location dialog.
     */
    private void showDisclosure(Activity activity, final PluginCall call) {
        // The dialog must be built on the UI thread; requestPermissions may have been called on
        // another thread.
        activity.runOnUiThread(() -> {
            try {
                // Non-cancelable so the user must pick a button; dismissing it without one would
                // leave the call unresolved and flowActive true.
                new AlertDialog.Builder(activity)
                    .setTitle("Location access")
                    .setMessage("To record your route between punch-in and punch-out - also when the app is closed or the phone is locked - REOS needs location access \"Allow all the time\". The location is recorded only while you are punched in, shown to your HR, and a notification is visible all the time it runs. It stops when you punch out.")
                    .setCancelable(false)
                    .setPositiveButton("Allow", (d, w) -> askNext(call))
                    .setNegativeButton("Not now", (d, w) -> finish(call))
                    .show();
            } catch (Exception e) {
                // If the dialog cannot be shown, the flow ends with the current state.
                finish(call);
            }
        });
    }

    private void askNext(PluginCall call) {
        if (!fineOk()) {
            // The callback name must match the method afterLocation.
            requestPermissionForAlias("location", call, "afterLocation");
        } else {
            afterLocation(call);
        }
    }

    @PermissionCallback
    private void afterLocation(PluginCall call) {
        // Background permission can be granted only when the fine one exists.
        if (fineOk() && !backgroundOk()) {
            requestPermissionForAlias("background", call, "afterBackground");
            return;
        }
        afterBackground(call);
    }

    @PermissionCallback
    private void afterBackground(PluginCall call) {
        // Notifications are requested even when location was denied.
        if (!notificationsOk()) {
            requestPermissionForAlias("notifications", call, "afterNotifications");
            return;
        }
        finish(call);
    }

    @PermissionCallback
    private void afterNotifications(PluginCall call) {
        finish(call);
    }

    private void finish(PluginCall call) {
        // Cleared first so every exit path drops the flag.
        flowActive = false;
        // Recording starts only with fine location and a valid user and session.
        try {
            // A missing or invalid user or session skips recording, but the permission result is
            // still returned.
            if (fineOk()
                    && BackgroundTrackerService.validKey(pendingUser)
                    && BackgroundTrackerService.validKey(pendingSession)) {
                startService(pendingUser, pendingName, pendingSession);
            }
        } catch (Exception e) {
            // A start refused by the system does not fail the permission result.
        }
        // Cleared so the ids never outlive the flow that set them.
        pendingUser = null;
        pendingName = null;
        pendingSession = null;
        // Resolves with the state read after the start attempt.
        call.resolve(state());
    }

    private void startService(String userId, String username, String sessionId) {
        Intent i = new Intent(getContext(), BackgroundTrackerService.class)
            .setAction(BackgroundTrackerService.ACTION_START)
            .putExtra("userId", userId)
            .putExtra("username", username == null ? userId : username)
            .putExtra("sessionId", sessionId);
        ContextCompat.startForegroundService(getContext(), i);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String userId = call.getString("userId");
        String username = call.getString("username");
        String sessionId = call.getString("sessionId");
        // Ids are checked before permission, so bad ids are reported even when location is also
        // missing.
        if (!BackgroundTrackerService.validKey(userId)
                || !BackgroundTrackerService.validKey(sessionId)) {
            call.reject("Invalid user or session.");
            return;
        }
        if (!fineOk()) {
            call.reject("Location permission is missing.");
            return;
        }
        Intent i = new Intent(getContext(), BackgroundTrackerService.class)
            .setAction(BackgroundTrackerService.ACTION_START)
            .putExtra("userId", userId)
            .putExtra("username", username == null ? userId : username)
            .putExtra("sessionId", sessionId);
        try {
            // Can throw when the system does not allow a foreground service start; that is
            // reported as a rejection.
            ContextCompat.startForegroundService(getContext(), i);
        } catch (Exception e) {
            call.reject("Could not start location recording: " + e.getMessage());
            return;
        }
        call.resolve(state());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The stop intent is sent only when the service reports it is running; otherwise nothing
        // is started.
        if (BackgroundTrackerService.isRunning(getContext())) {
            Intent i = new Intent(getContext(), BackgroundTrackerService.class)
                .setAction(BackgroundTrackerService.ACTION_STOP);
            ContextCompat.startForegroundService(getContext(), i);
        }
        // Resolves whether or not anything was running.
        call.resolve();
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // Direct request dialog ("Allow"/"Deny") by the package; Settings list
        // is the fallback.
        try {
            // The package: URI asks about this app only.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                // Fallback when the direct request screen cannot be opened.
                getContext().startActivity(new Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) { /* no battery settings UI */ }
        }
        // Resolves even when no settings screen could be opened.
        call.resolve();
    }
}
