/*
 * Runs the app once under Robolectric and prints what it did. host() prepares what a device would
 * supply and must run before every activity launch; Page.launch and several tests call it for that
 * reason. start() optionally saves a company host from the host system property, opens a
 * RealtimeDatabaseStandIn and points BackgroundTrackerService's db_url at it. It then launches
 * MainActivity, lets posted work run, and prints the loaded URL, registered plugins, Firebase
 * apps, any showing dialog and the last permission request.
 */
package com.ralranor.crmcalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * The app's start on this machine, where Robolectric is the Android host:
 * {@code mvn -q test -Dtest=AppStart [-Dhost=acme.tenantgrid.example]}. It does only the host's
 * part, launches MainActivity and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * What Android gives an app before it runs: the WebView package that Capacitor checks, and the
     * manifest's content providers (FirebaseInitProvider among them), highest initOrder first.
     */
    static void host() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Firebase keeps its apps in a static map that outlives each run's Application.
        FirebaseApp.clearInstancesForTest();
        Context ctx = RuntimeEnvironment.getApplication();
        // Each provider listed in the manifest is created by hand with its ProviderInfo, so its
        // onCreate runs before the activity starts.
        ProviderInfo[] ps = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Descending initOrder: a provider with initOrder 100 is created before one with 0.
        Arrays.sort(ps, (a, b) -> Integer.compare(b.initOrder, a.initOrder));
        for (ProviderInfo p : ps) {
            // An unknown provider class name throws here and stops the launch.
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    @Test
    public void start() throws Exception {
        host();
        Context ctx = RuntimeEnvironment.getApplication();
        // An invalid value normalizes to null, which is passed to AppHostStore.set as it is.
        if (System.getProperty("host") != null) AppHostStore.set(ctx, HostRules.normalize(System.getProperty("host")));
        // try-with-resources closes the database object after printing, even if the launch throws.
        try (RealtimeDatabaseStandIn db = new RealtimeDatabaseStandIn()) {
            // Location uploads go to the stand-in while tracking runs.
            ctx.getSharedPreferences(BackgroundTrackerService.PREFS, Context.MODE_PRIVATE)
                    .edit().putString("db_url", db.url()).commit();
            // setup() takes the activity through create, start and resume, so the first page load
            // and permission asks begin here.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Two seconds of main-looper time lets delayed work such as dialogs and asks scheduled
            // after launch run before anything is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Bridge bridge = activity.getBridge();
            WebView webView = bridge.getWebView();
            // Bridge keeps its plugin map in a private field, read by reflection to list the
            // registered plugin names.
            Field plugins = Bridge.class.getDeclaredField("plugins");
            plugins.setAccessible(true);
            System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
            System.out.println("Firebase: " + FirebaseApp.getApps(ctx));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog still showing is printed; a dismissed one is ignored.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle());
            }
            if (shadowOf(activity).getLastRequestedPermission() != null) {
                System.out.println("asked for: " + Arrays.toString(
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            }
        }
    }
}
