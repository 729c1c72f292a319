/*
 * Passes WebView page events to a WebClientCallback and decides where each navigated link goes.
 * Load start, load finish and main-frame network or HTTP errors reach the callback, and every SSL
 * error cancels the load before the callback is told. shouldOverrideUrlLoading checks AppConfig in
 * a fixed order: external schemes first, then allowed domains, then, when OPEN_EXTERNAL_LINKS is
 * set, any other http or https link. Links sent outside are handed to another app through an
 * Intent.
 */
package com.dalvavio.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the app: page events go to the callback, and links are routed —
 * external schemes to other apps, allowed domains inside the WebView.
 */
public class WebAppClient extends WebViewClient {

    private static final String TAG = "WebAppClient";

    public interface WebClientCallback {
        void onPageStarted(String url);
        void onPageFinished(String url);
        void onNetworkError();
        void onHttpError(int statusCode, String url);
        void onSSLError();
    }

    private final Context context;
    private final WebClientCallback callback;

    public WebAppClient(Context context, WebClientCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    // ─── Page Events ─────────────────────────────────────────────────

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callback.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        callback.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A failed image or favicon does not replace the page
        if (request.isForMainFrame()) {
            callback.onNetworkError();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        // As for network errors, only the main document counts here; the callback gets its status
        // code, for example 404, together with the requested URL.
        if (request.isForMainFrame()) {
            callback.onHttpError(errorResponse.getStatusCode(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling refuses the certificate, so the page does not load.
        handler.cancel();
        callback.onSSLError();
    }

    // ─── Link Routing ────────────────────────────────────────────────

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Checked before the domain list, so a link with an external scheme never opens in the
        // WebView, even when its host is allowed.
        if (AppConfig.isExternalScheme(url)) {
            openExternal(url);
            return true;
        }
        if (AppConfig.isAllowedDomain(url)) {
            // false lets the WebView load the link itself.
            return false;
        }
        // Flag off, or a scheme that is not http or https, falls through to false, and the link
        // then loads in the WebView.
        if (AppConfig.OPEN_EXTERNAL_LINKS && URLUtil.isNetworkUrl(url)) {
            openExternal(url);
            return true;
        }
        return false;
    }

    private void openExternal(String url) {
        try {
            // intent: URIs are parsed into the Intent they describe; every other URI becomes an
            // ACTION_VIEW for that URI.
            Intent intent = url.startsWith("intent:")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            // A missing handler or a malformed intent URI is only logged. The link was already
            // reported as handled, so the WebView stays on its page.
            Log.w(TAG, "No app can open " + url + ": " + e.getMessage());
        }
    }
}
