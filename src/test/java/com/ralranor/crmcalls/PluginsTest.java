/*
 * Calls the AppHost and BackgroundTracker plugins through the page bridge and checks both their
 * replies and their side effects. AppHost may change or clear the saved host only from the bundled
 * localhost page, and each change relaunches on the new address, so the test re-reads the WebView
 * afterwards. BackgroundTracker must show its own disclosure before asking for location and answer
 * with the permission state. It starts the tracking service only once location is granted, and it
 * opens the battery settings screen.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The AppHost and BackgroundTracker plugins, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private static void assertReply(String expected, String js) {
        // Replies are whole evaluated scripts, so a substring check is enough; a null reply fails
        // here too.
        assertTrue(js, js != null && js.contains(expected));
    }

    @Test
    public void appHostSavesAnAddressFromTheBundledPageOnly() throws Exception {
        ActivityController<MainActivity> c = Page.launch(null);
        WebView w = c.get().getBridge().getWebView();
        // With no company saved, getHost answers an empty string.
        assertReply("\"host\":\"\"", Page.call(w, "AppHost", "getHost", "{}"));
        // The bundled error page is the page allowed to change the host.
        Page.load(w, "https://localhost/error.html");
        // An empty host fails normalisation and is refused with a message.
        assertReply("Enter a valid address, for example name.domain.com",
                Page.call(w, "AppHost", "setHost", "{\"host\":\"\"}"));
        // The screen is rebuilt right after the reply is posted to the old WebView.
        Page.reply(w, Page.send(w, "AppHost", "setHost", "{\"host\":\" Acme \"}"), 500);
        // The typed value is saved normalised: trimmed, lower-cased and placed under the base
        // host.
        assertEquals("acme.tenantgrid.example", AppHostStore.get(Page.app()));
        // w is re-read from the bridge because the old WebView was replaced.
        w = c.get().getBridge().getWebView();
        assertEquals("https://acme.tenantgrid.example/", shadowOf(w).getLastLoadedUrl());
        assertReply("\"host\":\"acme.tenantgrid.example\"", Page.call(w, "AppHost", "getHost", "{}"));

        Page.load(w, "https://acme.tenantgrid.example/Leads/");
        // From a company page both calls are refused, so a loaded site cannot move the app to
        // another address.
        assertReply("Not allowed from this page", Page.call(w, "AppHost", "setHost", "{\"host\":\"other\"}"));
        assertReply("Not allowed from this page", Page.call(w, "AppHost", "clearHost", "{}"));
        Page.load(w, "https://localhost/error.html");
        // clearHost also rebuilds the screen, so only a short wait is used and its reply is not
        // read.
        Page.reply(w, Page.send(w, "AppHost", "clearHost", "{}"), 500);
        assertNull(AppHostStore.get(Page.app()));
        assertEquals("https://tenantgrid.example/", shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void backgroundTrackerAsksWithItsDisclosureAndStartsOnceAllowed() throws Exception {
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        String status = Page.call(w, "BackgroundTracker", "status", "{}");
        assertReply("\"running\":false", status);
        assertReply("\"location\":false", status);
        assertReply("\"nativeDisclosure\":true", status);

        String keys = "{\"userId\":\"u1\",\"username\":\"Asha\",\"sessionId\":\"s1\"}";
        // Sent without waiting because the reply comes only after the dialog below is answered.
        String id = Page.send(w, "BackgroundTracker", "requestPermissions", keys);
        Page.reply(w, id, 500);
        assertEquals("Location access", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Declining the disclosure answers with location false and starts no service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertReply("\"location\":false", Page.reply(w, id, 10_000));
        assertNull(shadowOf(Page.app()).getNextStartedService());

        // All location and notification permissions are granted first, so the next call can answer
        // true.
        shadowOf(Page.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        assertReply("\"location\":true", Page.call(w, "BackgroundTracker", "requestPermissions", keys));
        Intent started = shadowOf(Page.app()).getNextStartedService();
        assertEquals(BackgroundTrackerService.ACTION_START, started.getAction());
        // The service intent carries the keys passed in the call; sessionId is checked as a
        // sample.
        assertEquals("s1", started.getStringExtra("sessionId"));

        Page.call(w, "BackgroundTracker", "openBatterySettings", "{}");
        // Battery settings open as an activity with the system's ignore-optimisations action.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(Page.app()).getNextStartedActivity().getAction());
    }
}
