/*
 * Checks the first URL each launch loads: the base host with no company saved, the company's own
 * root once one is saved, and that all four plugins register on the bridge.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunLoadsTheBaseHostAndASavedCompanyItsOwn() throws Exception {
        Bridge bridge = Page.launch(null).get().getBridge();
        assertEquals("https://tenantgrid.example/", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[]{"AppHost", "AppPush", "BackgroundTracker", "CallLogger"}) {
            // The plugin name is the assertion message, so a failure names the missing plugin.
            assertTrue(plugin, bridge.getPlugin(plugin) != null);
        }
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        assertEquals("https://acme.tenantgrid.example/", shadowOf(w).getLastLoadedUrl());
    }
}
