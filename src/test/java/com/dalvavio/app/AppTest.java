/*
 * Base of the app tests. It starts MainActivity through Start's launch path with a chosen network
 * state and keeps the controller, activity and WebView in fields. It also plays parts Android
 * plays outside the app: answering a runtime permission request and building the
 * WebResourceRequest a WebView passes to its client. start must run before the instance helpers,
 * since they all read the fields it sets.
 */
package com.dalvavio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity as the launcher (Start) does, and reads what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    protected MainActivity start(boolean network, String notificationUrl) {
        Start.setNetwork(network);
        controller = Start.launch(notificationUrl);
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        // Runs only what is already posted to the main looper, without the sleeps of
        // Start.runMainLooper, so work on other threads may still be pending.
        idle();
        return activity;
    }

    protected MainActivity start() {
        // Network up and no notification extra, as in a plain launcher start.
        return start(true, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean shown(int id) {
        return Start.shown(activity, id);
    }

    protected String text(int id) {
        return Start.text(activity, id);
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected String snack() {
        // Idling first lets a posted Snackbar appear; null means none is on screen.
        idle();
        TextView snack = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return snack == null ? null : snack.getText().toString();
    }

    /** Answers the permission request in flight, as Android's permission screen does. */
    protected void answerPermission(int requestCode, boolean granted) {
        // Fails unless the latest permission request used this code, for example 2001 for contacts
        // in BridgeTest.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        ShadowActivity.IntentForResult asked;
        // Skips other activities started for a result until the system's permission request, which
        // carries the requested names.
        do {
            asked = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction()));
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer, so denying location denies fine and
        // coarse together.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** A request as the WebView hands it to its client. */
    protected static WebResourceRequest request(String url, boolean mainFrame) {
        // Always a user-started GET with no headers and no redirect; only the URL and the
        // main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
