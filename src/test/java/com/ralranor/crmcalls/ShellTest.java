/*
 * Tests MainActivity's work around the web page. It learns the company host from the first settled
 * company page, and it steps back through pages, asking twice before closing. It handles the
 * change-address shortcut, asks for permissions in stages behind disclosures, and signs out on a
 * logout page. Each test launches through Page so setup and the saved host match. Time is advanced
 * by hand on the main looper, because the delayed asks and the double-back prompt depend on
 * elapsed time.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The shell's own jobs, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final String ACME = "https://acme.tenantgrid.example";

    /**
     * Always asks the bridge, since a relaunch can swap the WebView a test held.
     */
    private static WebView webView(ActivityController<MainActivity> c) {
        return c.get().getBridge().getWebView();
    }

    private static String lastDialogTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Idling after the click runs what the button posted, such as the permission request.
     */
    private static void clickContinue() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle(0);
    }

    @Test
    public void firstRunLearnsTheCompanyFromASettledCompanyPage() throws Exception {
        ActivityController<MainActivity> c = Page.launch(null);
        // None of these teaches a company: index.php is not a settled page, www is reserved, and
        // plain http does not count.
        for (String url : new String[]{ACME + "/index.php", "https://www.tenantgrid.example/Dashboard/",
                "http://acme.tenantgrid.example/Dashboard/"}) {
            Page.load(webView(c), url);
            assertNull(url, AppHostStore.get(Page.app()));
        }
        Page.load(webView(c), ACME + "/Dashboard/");
        // A company dashboard over https saves its host.
        assertEquals("acme.tenantgrid.example", AppHostStore.get(Page.app()));
        Page.idle(0);
        // Once saved, the app reloads the company root.
        assertEquals(ACME + "/", shadowOf(webView(c)).getLastLoadedUrl());
    }

    @Test
    public void backStepsPastFragmentsAsksTwiceOnTheDashboardAndClosesOnSignIn() throws Exception {
        MainActivity a = Page.launch("acme.tenantgrid.example").get();
        WebView w = a.getBridge().getWebView();
        Page.load(w, ACME + "/Leads/");
        Page.load(w, ACME + "/Leads/7");
        Page.load(w, ACME + "/Leads/7#notes");
        Page.load(w, ACME + "/Leads/7#calls");
        // Entries that differ only by fragment count as one page, so back from /Leads/7#calls
        // passes #notes and /Leads/7 and lands on /Leads/.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(ACME + "/Leads/", w.getUrl());

        Page.load(w, ACME + "/Dashboard/");
        Page.idle(2000); // a device's clock counts from boot
        // On the dashboard the first back only shows a toast, and the second finishes the
        // activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press back again to close the app", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());

        a = Page.launch("acme.tenantgrid.example").get();
        Page.load(a.getBridge().getWebView(), ACME + "/UserLogin");
        // On the sign-in page a single back closes the app.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void changeAddressClearsTheCompanyAtLaunchAndInTheOpenApp() throws Exception {
        // The shortcut's intent action is read from the shortcuts XML, so the test sends what the
        // launcher would.
        XmlResourceParser shortcuts = Page.app().getResources().getXml(R.xml.shortcuts);
        while (!"intent".equals(shortcuts.getName())) shortcuts.next();
        Intent change = new Intent(shortcuts.getAttributeValue("http://schemas.android.com/apk/res/android", "action"))
                .setClass(Page.app(), MainActivity.class);
        assertEquals(AppHostStore.ACTION_CHANGE_ADDRESS, change.getAction());

        AppStart.host();
        AppHostStore.set(Page.app(), "acme.tenantgrid.example");
        // Launched with that action, the activity clears the saved host before loading, so the
        // base host is shown.
        WebView w = webView(Robolectric.buildActivity(MainActivity.class, change).setup());
        assertEquals("https://tenantgrid.example/", shadowOf(w).getLastLoadedUrl());
        assertNull(AppHostStore.get(Page.app()));

        ActivityController<MainActivity> c = Page.launch("acme.tenantgrid.example");
        // An activity already running handles the same action through newIntent.
        c.newIntent(change);
        Page.idle(0);
        assertNull(AppHostStore.get(Page.app()));
        assertEquals("https://tenantgrid.example/", shadowOf(webView(c)).getLastLoadedUrl());
    }

    @Test
    public void startAsksWithADisclosureOnlyOnceACompanyIsKnown() throws Exception {
        // Without a company, only notification permission is asked, and no disclosure dialog
        // appears.
        MainActivity a = Page.launch(null).get();
        Page.idle(1200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        a = Page.launch("acme.tenantgrid.example").get();
        Page.idle(4000); // a device's clock is past the 4 s between call-log asks
        // Once a company is known, a disclosure dialog comes first, and permissions are asked only
        // after Continue.
        assertEquals("Permissions & Data Usage", lastDialogTitle());
        clickContinue();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));
        // -1 is PackageManager.PERMISSION_DENIED, one for each of the five permissions asked.
        int[] denied = {-1, -1, -1, -1, -1};
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, denied);
        // The call-log ask comes back after the next page load; refused with no prompt, it offers the settings.
        Page.load(a.getBridge().getWebView(), ACME + "/Leads/");
        // 1.5 s lets the delayed re-ask show its dialog after the load.
        Page.idle(1500);
        clickContinue();
        String[] calls = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // The second ask covers only the call-log pair.
        assertEquals(List.of(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE), Arrays.asList(calls));
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, calls, new int[]{-1, -1});
        assertEquals("Allow call logs?", lastDialogTitle());
    }

    @Test
    public void aLogoutPageSignsTheDeviceOut() throws Exception {
        WebView w = webView(Page.launch("acme.tenantgrid.example"));
        // Signed in and with a notification showing, so the logout can be seen to undo both.
        ReosMessagingService.setSignedIn(Page.app(), true);
        NotificationManager nm = Page.app().getSystemService(NotificationManager.class);
        nm.notify(1, new Notification.Builder(Page.app(), ReosMessagingService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_reos).build());
        // Loading a logout URL clears the signed-in flag and removes posted notifications.
        Page.load(w, ACME + "/app/logout.php");
        assertFalse(ReosMessagingService.isSignedIn(Page.app()));
        assertEquals(0, shadowOf(nm).size());
    }
}
