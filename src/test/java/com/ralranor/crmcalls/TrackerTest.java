/*
 * Robolectric tests that drive BackgroundTrackerService through the page's BackgroundTracker
 * bridge calls and also directly, then check what it uploads by reading the JSON tree of a local
 * RealtimeDatabaseStandIn. Each test first writes that server's URL into the service's
 * preferences, so the service talks only to it. Start requests are queued as intents and then
 * delivered by run. Location fixes go through the shadow LocationManager. The server is read
 * through await, because uploads land some time after a fix.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private RealtimeDatabaseStandIn db;

    @Before
    public void pointUploadsAtTheStandIn() throws Exception {
        db = new RealtimeDatabaseStandIn();
        // commit writes the preference before the test goes on, so the service never reads an
        // older db_url.
        prefs().edit().putString("db_url", db.url()).commit();
        shadowOf(Page.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopStandIn() {
        // Stops the HTTP server so that its ephemeral port and thread do not outlive the test.
        db.close();
    }

    private static android.content.SharedPreferences prefs() {
        // The file name comes from the service's own PREFS constant, so the test and the service
        // share one preferences file.
        return Page.app().getSharedPreferences(BackgroundTrackerService.PREFS, Context.MODE_PRIVATE);
    }

    /** What Android does with the last startForegroundService intent: creates the service once, then hands it the command. */
    private static ServiceController<BackgroundTrackerService> run(ServiceController<BackgroundTrackerService> c) {
        // getNextStartedService takes the oldest queued intent, so every bridge call that starts
        // the service needs exactly one run.
        Intent i = shadowOf(Page.app()).getNextStartedService();
        // Only a null controller creates a new service; passing the earlier controller sends a
        // later command, such as stop, to the same instance.
        if (c == null) c = Robolectric.buildService(BackgroundTrackerService.class, i).create();
        return c.withIntent(i).startCommand(0, 1);
    }

    private static void fix(double lat, double lng, boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The wall time and elapsed-realtime stamps are taken from now, so the fix reads as fresh.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        l.setMock(mock);
        shadowOf(Page.app().getSystemService(LocationManager.class)).simulateLocation(l);
        // the providers were asked for a fix every 20 s
        Page.idle(20_000);
    }

    /** Waits, with a bound, for the service's upload thread to make path present or absent. */
    private Object await(String path, boolean present) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s, and then returns whatever is there, so a
        // missing upload fails the assertion instead of hanging.
        for (int i = 0; i < 500 && (db.get(path) != null) != present; i++) Thread.sleep(20);
        return db.get(path);
    }

    @Test
    public void punchInUploadsRealFixesAndPunchOutRemovesTheMarker() throws Exception {
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        String started = Page.call(w, "BackgroundTracker", "start",
                "{\"userId\":\"u1\",\"username\":\"Asha\",\"sessionId\":\"s1\"}");
        // The reply is the assertion message, so a failure shows the bridge's JSON.
        assertTrue(started, started.contains("\"success\":true"));
        ServiceController<BackgroundTrackerService> svc = run(null);

        // The mock fix at (10, 20) is awaited through its dbg_svc entry before the real fix is
        // sent. That way, the single history entry checked below shows the mock fix was kept out
        // of location_history.
        fix(10, 20, true);
        await("live_locations/u1/dbg_svc", true);
        fix(52.52, 13.40, false);
        await("live_locations/u1/latitude", true);
        JSONObject live = (JSONObject) db.get("live_locations/u1");
        assertEquals(52.52, live.getDouble("latitude"), 1e-9);
        assertEquals(13.40, live.getDouble("longitude"), 1e-9);
        assertEquals("Asha", live.getString("employee_name"));
        assertEquals("online", live.getString("status"));
        JSONObject history = (JSONObject) await("location_history/u1/s1", true);
        assertEquals(1, history.length());
        assertEquals(52.52, history.getJSONObject(history.keys().next()).getDouble("latitude"), 1e-9);

        Page.call(w, "BackgroundTracker", "stop", "{}");
        // The stop command must reach the instance that is running, which is why svc is reused
        // here.
        run(svc);
        assertNull(await("live_locations/u1", false));
        assertFalse(BackgroundTrackerService.isRunning(Page.app()));

        // A session id containing "/" would add a level to the database path, so the bridge
        // refuses it.
        String refused = Page.call(w, "BackgroundTracker", "start", "{\"userId\":\"u1\",\"sessionId\":\"a/b\"}");
        assertTrue(refused, refused.contains("Invalid user or session."));
    }

    @Test
    public void gpsSwitchedOnAfterPunchInIsUsed() throws Exception {
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        // GPS is off when the service starts; the fix at (3, 4) arriving as latitude shows that a
        // provider enabled later is still used.
        shadowOf(Page.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Page.call(w, "BackgroundTracker", "start", "{\"userId\":\"u4\",\"sessionId\":\"s4\"}");
        run(null);
        shadowOf(Page.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(3, 4, false);
        assertNotNull(await("live_locations/u4/latitude", true));
    }

    @Test
    public void keysThatWouldBreakADatabasePathAreRefused() {
        assertTrue(BackgroundTrackerService.validKey("emp-42_x"));
        // Empty, null, 81 characters, the characters Firebase forbids in keys (. $ # [ ] /) and a
        // newline must each be rejected.
        for (String bad : new String[]{null, "", "a".repeat(81), "a.b", "a$b", "a#b", "a[b", "a]b", "a/b", "a\nb"}) {
            assertFalse(bad, BackgroundTrackerService.validKey(bad));
        }
    }

    @Test
    public void aRestartResumesTheSavedSessionOnlyWhileItRuns() throws Exception {
        ServiceController<BackgroundTrackerService> idle = Robolectric.buildService(BackgroundTrackerService.class).create();
        // With no saved running flag, a restart with a null intent leaves the service not sticky.
        assertEquals(Service.START_NOT_STICKY, idle.get().onStartCommand(null, 0, 1));

        // A saved running session with user u2, name Ravi and session s2 makes a null-intent start
        // resume it, and the uploads carry the saved name.
        prefs().edit().putBoolean("running", true).putString("userId", "u2").putString("username", "Ravi")
                .putString("sessionId", "s2").commit();
        ServiceController<BackgroundTrackerService> svc = Robolectric.buildService(BackgroundTrackerService.class).create();
        assertEquals(Service.START_STICKY, svc.get().onStartCommand(null, 0, 1));
        fix(1, 2, false);
        await("live_locations/u2/latitude", true);
        assertEquals("Ravi", db.get("live_locations/u2/employee_name"));
    }

    @Test
    public void aSessionPastItsDayStopsAtTheNextFix() throws Exception {
        // This starts the service directly with ACTION_START, bypassing the bridge. The session id
        // begins with a day long past, and the stop comes during the idle inside fix, so no await
        // is needed.
        Robolectric.buildService(BackgroundTrackerService.class,
                new Intent(BackgroundTrackerService.ACTION_START).putExtra("userId", "u3").putExtra("sessionId", "2020-01-01-1"))
                .create().startCommand(0, 1);
        assertTrue(BackgroundTrackerService.isRunning(Page.app()));
        fix(1, 2, false);
        assertFalse(BackgroundTrackerService.isRunning(Page.app()));
    }
}
