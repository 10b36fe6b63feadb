/*
 * Gives the web page the notification permission state, a permission request and the Firebase
 * Cloud Messaging token. Both status and the permission request answer with {granted} from
 * allowed(); when the system prompt is shown, the answer comes later through permissionResult.
 * getToken first makes sure the notification channel exists, then resolves with the token or
 * rejects with Firebase's message. setSignedIn passes a flag to ReosMessagingService, and
 * deleteToken resolves once deletion completes.
 */
package com.ralranor.crmcalls;

import android.Manifest;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Notification permission and FCM token.
 * requestPermission() shows the system prompt only on Android 13+ when the
 * permission is not granted yet.
 */
@CapacitorPlugin(
    name = "AppPush",
    permissions = {
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS },
                    alias = "notifications")
    }
)
public class AppPushPlugin extends Plugin {

    // On Android 13+ both the runtime permission and the app's notification switch must be on; for
    // example, a granted permission with notifications turned off in system settings still gives
    // false.
    private boolean allowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getPermissionState("notifications") == PermissionState.GRANTED
                && NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        }
        // Below Android 13 there is no runtime permission, so only the switch decides.
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", allowed());
        call.resolve(r);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Below Android 13, or when already granted, no prompt is shown and the answer is returned
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The last argument must match the name of the callback method below.
            requestPermissionForAlias("notifications", call, "permissionResult");
            return;
        }
        JSObject r = new JSObject();
        r.put("granted", allowed());
        call.resolve(r);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", allowed());
        call.resolve(r);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // Make sure the notification channel exists before a message arrives.
        ReosMessagingService.ensureChannel(getContext());

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A successful task with a null result is handled as a failure.
            if (!task.isSuccessful() || task.getResult() == null) {
                Exception e = task.getException();
                call.reject(
                    e != null && e.getMessage() != null
                        ? e.getMessage()
                        : "Firebase did not return a token");
                return;
            }
            JSObject r = new JSObject();
            r.put("token", task.getResult());
            call.resolve(r);
        });
    }

    @PluginMethod
    public void setSignedIn(PluginCall call) {
        // A missing or null "value" counts as false.
        ReosMessagingService.setSignedIn(
            getContext(),
            Boolean.TRUE.equals(call.getBoolean("value", false))
        );
        call.resolve();
    }

    @PluginMethod
    public void deleteToken(PluginCall call) {
        // Resolves on completion whether or not deletion succeeded; errors are not reported to the
        // page.
        FirebaseMessaging.getInstance().deleteToken()
            .addOnCompleteListener(task -> call.resolve());
    }
}
