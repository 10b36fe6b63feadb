/*
 * Covers push from both sides: the AppPush plugin answering the page, and ReosMessagingService
 * turning a data message into a notification. A message posts a notification only while the device
 * is marked signed in, on the service's channel with its icon, colour and sound. Tapping it opens
 * MainActivity, which loads the message's url path on the saved company host. A new token is saved
 * for later reads.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void appPushAnswersThePageThroughTheJsBridge() throws Exception {
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        String status = Page.call(w, "AppPush", "status", "{}");
        // Status reads the permission on every call: false first, then true once granted below.
        assertTrue(status, status.contains("\"granted\":false"));
        shadowOf(Page.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        status = Page.call(w, "AppPush", "status", "{}");
        assertTrue(status, status.contains("\"granted\":true"));

        Page.call(w, "AppPush", "setSignedIn", "{\"value\":true}");
        // setSignedIn writes the flag that ReosMessagingService reads when a message arrives.
        assertTrue(ReosMessagingService.isSignedIn(Page.app()));

        // No Play services here: the library's own error, well within the call's 10 s bound.
        String token = Page.call(w, "AppPush", "getToken", "{}");
        assertTrue(token, token.contains("\"success\":false") && token.contains("MISSING_INSTANCEID_SERVICE"));
    }

    @Test
    public void aPushWhileSignedInPostsANotificationThatOpensItsPage() throws Exception {
        // host() sets up Firebase and the providers here because this test launches no activity
        // before the service.
        AppStart.host();
        // The saved host is what the message's relative url is joined to.
        AppHostStore.set(Page.app(), "acme.tenantgrid.example");
        shadowOf(Page.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = Page.app().getSystemService(NotificationManager.class);
        ReosMessagingService service = Robolectric.setupService(ReosMessagingService.class);
        Bundle data = new Bundle();
        data.putString("title", "New lead");
        data.putString("body", "Call Asha back");
        data.putString("url", "/leads/7");

        // Not signed in yet, so the message is dropped and nothing is posted.
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(nm).size());

        ReosMessagingService.setSignedIn(Page.app(), true);
        service.onMessageReceived(new RemoteMessage(data));
        // The same message after sign-in posts exactly one notification.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ReosMessagingService.CHANNEL_ID, n.getChannelId());
        assertEquals("New lead", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call Asha back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_reos, n.getSmallIcon().getResId());
        assertEquals(0xFF1565C0, n.color);
        // The channel's sound must be the app's own alert sound, and the raw sound resource must
        // not be empty.
        assertEquals(ReosMessagingService.alertSound(Page.app()),
                nm.getNotificationChannel(ReosMessagingService.CHANNEL_ID).getSound());
        assertTrue(Page.app().getResources().openRawResource(R.raw.notification).available() > 0);

        // The intent saved in the content PendingIntent is launched directly, as a tap would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        WebView w = Robolectric.buildActivity(MainActivity.class, tap).setup().get().getBridge().getWebView();
        // 300 ms lets delayed work after launch run; the path /leads/7 ends up as an https URL on
        // the company host.
        Page.idle(300);
        assertEquals("https://acme.tenantgrid.example/leads/7", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void aNewTokenIsKept() throws Exception {
        AppStart.host();
        // A new token is stored at once and read back without any launch.
        Robolectric.setupService(ReosMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", ReosMessagingService.savedToken(Page.app()));
    }
}
