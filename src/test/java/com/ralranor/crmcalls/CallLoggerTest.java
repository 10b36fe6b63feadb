/*
 * Tests CallLoggerPlugin end to end. Calls are inserted into a CallLogStandIn provider registered
 * under the call-log authority. After a page load and a late addListener, the retained event must
 * carry both calls. A second load must send nothing, and a call added while access is denied must
 * not be sent.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CallLog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLoggerTest {

    /**
     * Every row is outgoing with duration 42, so the duration can be found in the event JSON.
     */
    private static void addCall(String number, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, 42);
        Page.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    @Test
    public void pageLoadsHandNewCallsToThePageOnce() throws Exception {
        // Registered before the inserts, so the inserts and the plugin's query reach the same
        // provider.
        Robolectric.buildContentProvider(CallLogStandIn.class).create(CallLog.AUTHORITY);
        addCall("+4930111", 1_000);
        addCall("+4930222", 2_000);
        shadowOf(Page.app()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();

        Page.load(w, "https://acme.tenantgrid.example/Leads/");
        // The listener is added after the load, so the event can only arrive because it was
        // retained; the reply is the script that delivers it.
        String event = Page.call(w, "CallLogger", "addListener", "{\"eventName\":\"calls\"}");
        assertTrue(event, event.contains("+4930111") && event.contains("+4930222") && event.contains("\"duration\":42"));

        Page.load(w, "https://acme.tenantgrid.example/Leads/");
        // The saved date is now 2000, so the second load finds no newer row and sends no event.
        assertFalse(shadowOf(w).getLastEvaluatedJavascript().contains("\"calls\""));

        shadowOf(Page.app()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        addCall("+4930333", 3_000);
        Page.load(w, "https://acme.tenantgrid.example/Leads/");
        // The call dated 3000 is not sent while access is denied.
        assertFalse(shadowOf(w).getLastEvaluatedJavascript().contains("+4930333"));
    }
}
