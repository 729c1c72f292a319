/*
 * Checks the state the activity reaches when it is started or handed a new intent: the first
 * screen and URL with and without a network, the generated view binding, which notification URLs
 * it agrees to load, the notification channels and the permission request made at start, and that
 * pause and destroy reach the WebView and the connectivity callback. start(online, url) sets the
 * network state and an optional notification_url extra before the activity is created.
 */
package com.dalvavio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.dalvavio.app.databinding.ActivityMainBinding;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {

    @Test
    public void startShowsOverlayAndLoadsAppUrl() {
        start();
        // A normal start shows the overlay and loads the app URL, with neither the offline nor the
        // error layout visible.
        assertTrue(shown(R.id.loading_overlay));
        assertFalse(shown(R.id.layout_offline));
        assertFalse(shown(R.id.layout_error));
        assertEquals("https://app-portal.example/myapp", lastUrl());
        // plain http scripts or frames on the https page are blocked, so they can't reach the bridge
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void startWithoutNetworkShowsOfflineScreen() {
        // Starting offline loads nothing at all, so lastUrl is null, and the connection type reads
        // None.
        start(false, null);
        assertTrue(shown(R.id.layout_offline));
        assertFalse(shown(R.id.loading_overlay));
        assertEquals("Connection: None", text(R.id.tv_connection_type));
        assertNull(lastUrl());
    }

    @Test
    public void viewBindingBindsActivityMain() {
        start();
        // A fresh binding, inflated apart from the activity's own views, checks the generated
        // field-to-id mapping and that the logo has a drawable.
        ActivityMainBinding binding = ActivityMainBinding.inflate(LayoutInflater.from(activity));
        assertEquals(R.id.web_view, binding.webView.getId());
        assertEquals(R.id.swipe_refresh, binding.swipeRefresh.getId());
        assertEquals(R.id.tv_error_technical, binding.tvErrorTechnical.getId());
        assertEquals(R.id.loading_logo, binding.loadingLogo.getId());
        assertEquals(R.id.dot3, binding.dot3.getId());
        assertNotNull(binding.loadingLogo.getDrawable());

        // a view missing from the tree is named
        binding.layoutError.removeView(binding.btnRetry);
        try {
            // bind() looks each view up by id and throws NullPointerException with a message
            // ending in the missing view's resource name, here id/btn_retry.
            ActivityMainBinding.bind(binding.getRoot());
            throw new AssertionError("bound without btn_retry");
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().endsWith("id/btn_retry"));
        }
    }

    @Test
    public void notificationUrlOpensOnlyAllowedWebPages() {
        // A notification URL on the allowed domain replaces the app URL at start.
        start(true, "https://app-portal.example/myapp/orders/7");
        assertEquals("https://app-portal.example/myapp/orders/7", lastUrl());

        // A new intent to the running activity loads another allowed URL, including one on the www
        // subdomain.
        controller.newIntent(new Intent().putExtra("notification_url", "https://www.app-portal.example/news"));
        assertEquals("https://www.app-portal.example/news", lastUrl());

        // A URL on another host and a javascript: URL are both ignored, so the last allowed page
        // stays loaded.
        controller.newIntent(new Intent().putExtra("notification_url", "https://evil.example/phish"));
        controller.newIntent(new Intent().putExtra("notification_url", "javascript:alert(1)"));
        assertEquals("https://www.app-portal.example/news", lastUrl());

        // Started with a URL that is not allowed, the activity falls back to the app URL instead
        // of loading nothing.
        start(true, "https://evil.example/phish");
        assertEquals("https://app-portal.example/myapp", lastUrl());
    }

    @Test
    public void notificationChannelsAndPermissionAtStart() {
        start();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Both channels exist after start, the alerts channel with high importance; request 3001
        // asks for POST_NOTIFICATIONS alone.
        assertNotNull(manager.getNotificationChannel("dalvavio_default"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel("dalvavio_alerts").getImportance());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    @Test
    public void lifecyclePausesResumesAndStops() {
        start();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback is registered while running, and none remain after stop and
        // destroy, so the activity unregisters it on the way down.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
