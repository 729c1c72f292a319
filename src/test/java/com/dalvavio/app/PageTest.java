/*
 * Calls the callbacks of the started activity's WebViewClient and WebChromeClient directly, runs
 * the posted UI work with idle(), and checks which view ends up visible: progress bar, loading
 * overlay, error layout, offline layout or the WebView. The same approach covers routing links by
 * scheme and domain, the retry limit on the error screen, pull-to-refresh, the connectivity
 * callback and the back button. Start.setNetwork(false) switches the app's view of connectivity so
 * the offline branches can be reached. Each test begins with start(), after which the app URL is
 * the last URL loaded.
 */
package com.dalvavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PageTest extends AppTest {

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Reports an HTTP status for a page on the allowed domain; mainFrame decides whether the
     * failure belongs to the page itself or only to a sub-resource such as an image.
     */
    private void httpError(int status, boolean mainFrame) {
        client().onReceivedHttpError(webView, request("https://app-portal.example/x", mainFrame),
                new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
        idle();
    }

    /**
     * Reports a host lookup failure on the app URL's main frame; which screen follows depends on
     * whether the network is reported up at that moment.
     */
    private void loadError() {
        client().onReceivedError(webView, request("https://app-portal.example/myapp", true),
                new WebResourceError() {
                    public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        idle();
    }

    @Test
    public void pageStatesFollowTheLoad() {
        start();
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        // Progress 40 keeps the bar visible and sets it to 40; progress 100 hides it.
        client().onPageStarted(webView, "https://app-portal.example/myapp", null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        idle();
        assertTrue(shown(R.id.progress_bar));
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idle();
        assertFalse(shown(R.id.progress_bar));

        // the root page of an allowed domain is sent on to the app URL
        client().onPageFinished(webView, "https://www.app-portal.example/");
        idle();
        // After the redirect the overlay is visible again, because a new load of the app URL has
        // begun.
        assertEquals("https://app-portal.example/myapp", lastUrl());
        assertTrue(shown(R.id.loading_overlay));

        // A main-frame 500 followed by onPageFinished for the app URL ends with the WebView shown
        // and no error layout, so a finished load clears an earlier HTTP error screen and the
        // overlay.
        httpError(500, true);
        client().onPageFinished(webView, "https://app-portal.example/myapp");
        idle();
        assertFalse(shown(R.id.loading_overlay));
        assertFalse(shown(R.id.layout_error));
        assertTrue(shown(R.id.web_view));
    }

    @Test
    public void errorScreensShowTheirTitleCodeAndType() {
        start();
        httpError(404, false); // a failed image does not replace the page
        assertFalse(shown(R.id.layout_error));

        // A main-frame 404 swaps the WebView for the error layout, with the status as the code and
        // a technical tag built as HTTP_ plus the status.
        httpError(404, true);
        assertTrue(shown(R.id.layout_error));
        assertFalse(shown(R.id.web_view));
        assertEquals("404", text(R.id.tv_error_code));
        assertEquals("Page Not Found", text(R.id.tv_error_message));
        assertEquals("HTTP_404", text(R.id.tv_error_technical));

        // A status with no specific text, such as 418, falls back to the generic message, while
        // the tag still carries the number.
        httpError(418, true);
        assertEquals("Something Went Wrong", text(R.id.tv_error_message));
        assertEquals("HTTP_418", text(R.id.tv_error_technical));

        boolean[] cancelled = {false};
        // Only cancel() is overridden, and the test expects the load to be cancelled rather than
        // continued; the SslError argument is null, which the client must tolerate for the test to
        // pass, and the code line is hidden because there is no status.
        client().onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        idle();
        assertTrue(cancelled[0]);
        assertEquals("Security Certificate Error", text(R.id.tv_error_message));
        assertFalse(shown(R.id.tv_error_code));
        assertEquals("SSL_ERROR", text(R.id.tv_error_technical));

        // With the network reported up, a load error is shown as a connection failure on the error
        // layout.
        loadError();
        assertEquals("Connection Failed", text(R.id.tv_error_message));
        assertEquals("ERR_CONNECTION", text(R.id.tv_error_technical));

        // The same load error with the network reported down shows the offline layout instead of
        // the error layout.
        Start.setNetwork(false);
        loadError();
        assertTrue(shown(R.id.layout_offline));
        assertFalse(shown(R.id.layout_error));
    }

    @Test
    public void linksAreRoutedBySchemeAndDomain() {
        start();
        // Cleared so that getNextStartedActivity below sees only the intents started by these
        // links.
        shadowOf(activity).clearNextStartedActivities();
        // A true return means the WebView does not load the link itself; the tel: link goes out as
        // a VIEW intent, and the WebView stays on the app URL.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("tel:+911234567890", true)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+911234567890", dial.getDataString());
        assertEquals("https://app-portal.example/myapp", lastUrl());

        assertTrue(client().shouldOverrideUrlLoading(webView,
                request("intent://pay?pa=shop@upi#Intent;scheme=upi;package=com.phonepe.app;end", true)));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.phonepe.app", app.getPackage());
        assertEquals("upi://pay?pa=shop@upi", app.getDataString());

        // https links, on the allowed domain or on another host, return false and stay in the
        // WebView, starting no activity.
        assertFalse(client().shouldOverrideUrlLoading(webView,
                request("https://app-portal.example/myapp/profile", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://news.example/a", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // with no app to take it, or a malformed intent: URL, nothing opens and nothing crashes
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent;
        // the true return shows the link is still consumed and the failure is absorbed.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("whatsapp://send?text=hi", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("intent:#Intent;S.x=%zz;end", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void retryReloadsAndFourthTryCannotConnect() {
        start();
        // After a main-frame 503, each retry shows the overlay and reloads the app URL;
        // about:blank is loaded first so that lastUrl can prove a reload happened.
        httpError(503, true);
        for (int i = 1; i <= 3; i++) {
            webView.loadUrl("about:blank");
            activity.findViewById(R.id.btn_retry).performClick();
            assertTrue(shown(R.id.loading_overlay));
            // The app URL appears only after the main looper is advanced 500 ms, so the reload is
            // posted with a delay of at most that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("https://app-portal.example/myapp", lastUrl());
        }
        // A fourth try, made with the offline layout's retry button, counts against the same limit
        // of three and shows the cannot-connect screen instead of reloading.
        activity.findViewById(R.id.btn_retry_offline).performClick();
        assertEquals("Cannot Connect", text(R.id.tv_error_message));
        assertEquals("MAX_RETRY", text(R.id.tv_error_technical));
        activity.findViewById(R.id.btn_retry).performClick(); // once the server is back, retry tries again
        assertTrue(shown(R.id.loading_overlay));

        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btn_open_settings).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pullToRefreshReloadsOnlineOnlyAtTheTop() {
        start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The listener is read by reflection from the layout's private mListener field; calling it
        // has the same effect as a pull gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        refresh.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Scrolling the WebView to y 300 disables the swipe layout, and returning to y 0 enables
        // it again, so a refresh can start only at the top of the page.
        webView.scrollTo(0, 300);
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        assertTrue(swipe.isEnabled());

        // Offline, a refresh does not call reload, so the count stays at 1, and the offline layout
        // is shown instead.
        Start.setNetwork(false);
        refresh.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shown(R.id.layout_offline));
    }

    @Test
    public void networkLossAndReturn() {
        start();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // The single callback the activity registers is fed availability events by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        // Two networks are made available, so losing one of them while the other is still up must
        // not count as going offline.
        Network wifi = ShadowNetwork.newInstance(2);
        callback.onAvailable(network);
        callback.onAvailable(wifi);
        callback.onLost(wifi); // mobile data still up
        idle();
        assertFalse(shown(R.id.layout_offline));

        // Losing the last available network, before any page has finished, shows the offline
        // layout.
        callback.onLost(network);
        idle();
        assertTrue(shown(R.id.layout_offline));

        // On return the offline layout hides at once with a snackbar, and the app URL is reloaded
        // within 1000 ms; about:blank first lets lastUrl show that reload.
        webView.loadUrl("about:blank");
        callback.onAvailable(network);
        assertEquals("✓ Internet connected — reloading...", snack());
        assertFalse(shown(R.id.layout_offline));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("https://app-portal.example/myapp", lastUrl());

        // Once a page has finished loading, losing the network shows only a snackbar and keeps the
        // page, unlike the earlier loss, which showed the offline layout.
        client().onPageFinished(webView, "https://app-portal.example/myapp");
        callback.onLost(network);
        assertEquals("⚠ No internet connection", snack());
        assertFalse(shown(R.id.layout_offline));
    }

    @Test
    public void backGoesThroughHistoryThenExitsOnSecondPress() {
        start();
        // With a finished page and history available, back calls goBack once and leaves the
        // activity running.
        client().onPageFinished(webView, "https://app-portal.example/myapp");
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        httpError(404, true); // on an error screen history is not used
        // With history skipped on the error screen, the first back only shows the exit toast, and
        // a second press finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
