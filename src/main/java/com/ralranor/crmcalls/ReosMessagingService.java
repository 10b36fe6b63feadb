package com.ralranor.crmcalls;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives CRM push messages and builds the notification itself, so it uses
 * the sound set on the "crm_alerts_v3" channel.
 */
public class ReosMessagingService extends FirebaseMessagingService {

    public static final String CHANNEL_ID = "crm_alerts_v3";
    public static final String EXTRA_URL  = "url";

    private static final String KEY_SIGNED_IN = "signed_in";
    private static final String OLD_CHANNEL_ID = "crm_alerts";
    private static final String OLD_CHANNEL_ID_V2 = "crm_alerts_v2";
    private static final String PREFS     = "crm_app";
    private static final String KEY_TOKEN = "fcm_token";

    /** The channel owns the sound; this is what makes the alert audible. */
    public static void ensureChannel(Context ctx) {
        // Notification channels exist only on API 26 and above. Older devices take sound and
        // priority from the builder in onMessageReceived instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels from earlier IDs are removed on every call, so only the current one is listed
        // in settings. An app cannot change a channel's sound once it exists, so a new tone needs
        // a new ID.
        if (nm.getNotificationChannel(OLD_CHANNEL_ID) != null) nm.deleteNotificationChannel(OLD_CHANNEL_ID);
        if (nm.getNotificationChannel(OLD_CHANNEL_ID_V2) != null) nm.deleteNotificationChannel(OLD_CHANNEL_ID_V2);
        // An existing channel is left as it is. Edits to the sound, importance or vibration below
        // reach only installs that never had this ID.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return; // already set up

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "CRM alerts", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Lead and follow-up alerts");
        ch.setSound(alertSound(ctx), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /**
     * True only while the app holds a signed-in session. Defaults to false so
     * a fresh install, and anyone signed out, receives nothing until they sign in.
     */
    public static boolean isSignedIn(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SIGNED_IN, false);
    }
    public static void setSignedIn(Context ctx, boolean signedIn) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SIGNED_IN, signedIn).apply();
    }

    /** Single place the app drops the alert session. A logged-out device must
     *  stop notifying immediately AND stop being addressable: wipe anything
     *  currently in the tray, kill the sticky flag, and destroy this install's
     *  FCM token so the server has no token to send to this device at all.
     *  The guard at the top of onMessageReceived stops anything delivered
     *  during the deletion from showing. Safe to call repeatedly. */
    public static void signedOut(Context ctx) {
        // The flag is cleared first so the guard in onMessageReceived blocks messages that arrive
        // while the rest runs. Failures in the tray or token steps are swallowed, so the stored
        // token is still removed.
        setSignedIn(ctx, false);
        try { NotificationManagerCompat.from(ctx).cancelAll(); } catch (Exception e) {}
        try { FirebaseMessaging.getInstance().deleteToken(); }   catch (Exception e) {}
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
    }

    /** Bundled notification tone. */
    public static Uri alertSound(Context ctx) {
        return Uri.parse("android.resource://" + ctx.getPackageName()
                + "/" + R.raw.notification);
    }

    /** This install's FCM token, captured in onNewToken below. null until Firebase issues one. */
    public static String savedToken(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    /** Persist each token the SDK hands us. */
    @Override
    public void onNewToken(String token) {
        // Saved whatever the sign-in state is; a later token overwrites the earlier one.
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Never show anything for a device that isn't signed in.
        if (!isSignedIn(this)) return;

        Map<String, String> data = message.getData();

        // Title/body: prefer the data fields, then the notification block,
        // then safe fallbacks.
        RemoteMessage.Notification n = message.getNotification();
        String title = first(data.get("title"),
                n != null ? n.getTitle() : null, "CRM Notification");
        String body  = first(data.get("body"),
                n != null ? n.getBody() : null, "");
        // deep stays null when neither field has text, and then no EXTRA_URL extra is added.
        String deep  = first(data.get("url"), data.get("click_action"), null);

        // Called on every message so that a missing channel is created before notify.
        ensureChannel(this);

        // On API 33 and above the message is dropped silently when POST_NOTIFICATIONS is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        open.addCategory(Intent.CATEGORY_LAUNCHER);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (deep != null) open.putExtra(EXTRA_URL, deep);

        // The mask clears the sign bit, so the value is never negative. It serves as both request
        // code and notification id, giving each message its own tray entry and PendingIntent. Two
        // messages in the same millisecond collide, and values repeat every 2^31 ms, about 24.8
        // days.
        int reqCode = (int) (System.currentTimeMillis() & 0x7fffffff);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, reqCode, open, piFlags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_reos)
                .setColor(ContextCompat.getColor(this, R.color.reos_blue))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(alertSound(this))
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManagerCompat.from(this).notify(reqCode, b.build());
    }

    /**
     * Returns the first of a or b that holds a non-blank character, otherwise c unchanged, even
     * when c is null.
     */
    private static String first(String a, String b, String c) {
        if (a != null && !a.trim().isEmpty()) return a;
        if (b != null && !b.trim().isEmpty()) return b;
        return c;
    }
}
