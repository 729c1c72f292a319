/*
 * Tests the app-info check run when MainActivity starts, against a local AppInfoServer that serves
 * whatever JSON is written to a temp file. Setup sends HTTPS through that server as a proxy,
 * trusts its certificate store and empties AppInfoManager's cachedWebsiteVersion. Each test writes
 * an answer and starts the app through startWith. It then checks the dialog shown, the Intent its
 * buttons start, the JavaScript loaded into the WebView or the AppInfo log line.
 */
package com.dalvavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import appinfo.AppInfoServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The app-info jobs against the stand-in for https://app-portal.example/api/app/info (stubs/). */
public class AppInfoTest extends AppTest {

    private Path json;
    private AppInfoServer server;

    @Before
    public void startStandIn() throws Exception {
        json = Files.createTempFile("app-info", ".json");
        // Port 0 lets the server choose a free port, which is then read back through port().
        server = new AppInfoServer(json, 0, Path.of("target/stub-tls"));
        // These proxy properties send the app's HTTPS request to the local server, whatever host
        // the app names.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(server.trustStore())) {
            trusted.load(in, null);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // Sets the default socket factory for every later HttpsURLConnection in this JVM, so the
        // server's certificate is accepted. It stays set after the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Empties the version AppInfoManager keeps, so no test starts with an answer kept from an
        // earlier one.
        ReflectionHelpers.setStaticField(AppInfoManager.class, "cachedWebsiteVersion", "");
    }

    @After
    public void stopStandIn() throws Exception {
        server.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        Files.delete(json);
    }

    /** Starts the app with this answer from the site, and waits for the answer to be handled. */
    private AlertDialog startWith(String info) throws Exception {
        Files.writeString(json, info);
        ShadowLog.clear();
        start();
        // Polls up to 100 times at 50 ms, about five seconds. It returns a showing dialog at once
        // and stops early when an AppInfo log line appears, which marks an answer handled without
        // a dialog.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("AppInfo").isEmpty(); i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(50);
            idle();
        }
        // null means no dialog appeared: either a log line came first or the wait ran out.
        return null;
    }

    @Test
    public void maintenanceDialogWithContactSupport() throws Exception {
        String maintenance = "{\"website_version\":\"3.4.1\",\"maintenance_mode\":true,"
                + "\"maintenance_msg\":\"Back at 6 PM\",\"contact_phone\":\"+911234567890\"}";
        startWith(maintenance).dismiss();
        AlertDialog dialog = startWith(maintenance); // checked again within five minutes
        assertEquals("🔧 Under Maintenance", shadowOf(dialog).getTitle());
        assertEquals("Back at 6 PM", shadowOf(dialog).getMessage());
        // The negative button is the contact one, and it dials contact_phone from the answer.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+911234567890", dial.getDataString());

        dialog.dismiss();
        activity.finish(); // left while a check is in flight: no dialog on a finished activity
        AppInfoManager.fetchFromServer(activity, null);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle();
        }
        // The loop gives the late fetch about two seconds. The latest dialog still being the
        // dismissed one shows that the fetch after finish() created no new dialog.
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forceUpdateDialogOpensStoreOrExits() throws Exception {
        String update = "{\"force_update\":true,\"min_app_version\":\"2.0.0\",\"latest_app_version\":\"2.1.0\","
                + "\"play_store_url\":\"https://store.example/gs-multi\"}";
        AlertDialog dialog = startWith(update);
        assertEquals("🚀 Update Required", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("A new version (v2.1.0) is available."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/gs-multi", store.getDataString());

        // A fresh start whose negative button is pressed must leave the activity finishing.
        startWith(update).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateAskedOnlyBelowTheMinimumVersion() throws Exception {
        // Each row holds a minimum version and whether a dialog is expected, with the app at
        // 1.0.0. For example, "1.0" against 1.0.0 expects no dialog, so a shorter version counts
        // as equal when the given parts match.
        String[][] cases = {
                {"1.0.0", "no"},     // equal
                {"0.9.5", "no"},     // installed is higher
                {"1.0.1", "yes"},    // installed is lower
                {"1.0", "no"},       // shorter, equal
                {"1.0.0.1", "yes"},  // longer, higher
        };
        for (String[] c : cases) {
            AlertDialog dialog = startWith("{\"force_update\":true,\"min_app_version\":\"" + c[0]
                    + "\",\"play_store_url\":\"https://store.example/gs-multi\"}");
            assertEquals("minimum " + c[0], c[1], dialog != null ? "yes" : "no");
            if (dialog != null) dialog.dismiss();
            else assertTrue(ShadowLog.getLogsForTag("AppInfo").get(0).msg.startsWith("Website v"));
        }
    }

    @Test
    public void siteVersionIsInjectedIntoFinishedPages() throws Exception {
        assertNull(startWith("{\"website_version\":\"3.4.1\",\"min_app_version\":\"1.0.0\"}"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app-portal.example/myapp");
        idle();
        // Finishing a page makes the client load a javascript: URL that sets globals for both
        // versions: the app's from the installed build and the site's from the answer.
        assertTrue(lastUrl().startsWith("javascript:(function() {"));
        assertTrue(lastUrl().contains("window.androidAppVersion = '1.0.0';"));
        assertTrue(lastUrl().contains("window.websiteVersion = '3.4.1';"));

        startWith("{}"); // within five minutes the kept answer is reported
        assertEquals("Website v3.4.1 | App v1.0.0", ShadowLog.getLogsForTag("AppInfo").get(0).msg);
    }

    @Test
    public void unreachableSiteIsOnlyLogged() throws Exception {
        // Closing the server makes the fetch fail. The app must keep its loading overlay and start
        // URL and only log the failure.
        server.close();
        assertNull(startWith("{}"));
        assertTrue(shown(R.id.loading_overlay));
        assertEquals("https://app-portal.example/myapp", lastUrl());
        assertTrue(ShadowLog.getLogsForTag("AppInfo").get(0).msg.startsWith("Could not fetch app info"));
    }
}
