/*
 * Connects the page's progress, file upload, camera and location requests to the hosting Activity.
 * When an Android permission is missing, it asks through ChromeCallback.requestPermission with one
 * of the request codes below and keeps the page's request in a field. The Activity must later call
 * onCameraPermissionResult or onLocationPermissionResult to answer and clear it. File pickers
 * start through startActivityForResult, and the Activity must forward the result to
 * onActivityResult so that the page's upload callback is completed.
 */
package com.dalvavio.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

/**
 * WebChromeClient of the app: load progress, the page's file uploads, and the page's
 * camera and location requests, each asked of Android first when not yet held.
 */
public class WebChromeClientImpl extends WebChromeClient {

    /**
     * The Activity matches results against these codes. 1001 goes to startActivityForResult and
     * the other three to requestPermission.
     */
    public static final int FILE_CHOOSER_REQUEST = 1001;
    public static final int CAMERA_PERMISSION_REQUEST = 1002;
    public static final int LOCATION_PERMISSION_REQUEST = 1003;
    public static final int STORAGE_PERMISSION_REQUEST = 1004;

    public interface ChromeCallback {
        void onProgressChanged(int progress);
        void requestPermission(String[] permissions, int requestCode);
    }

    private final Activity activity;
    private final ChromeCallback callback;

    /**
     * The upload the page is waiting on, or null when no picker is open.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private PermissionRequest pendingPermissionRequest;
    /**
     * Origin and callback of a location prompt waiting for Android's answer; the two are set and
     * cleared together.
     */
    private String pendingGeoOrigin;
    private GeolocationPermissions.Callback pendingGeoCallback;

    public WebChromeClientImpl(Activity activity, ChromeCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        callback.onProgressChanged(newProgress);
    }

    // ─── File Upload ─────────────────────────────────────────────────

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Below Android 13 the picked file needs storage permission: ask, and cancel this upload
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            callback.requestPermission(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
            // The callback is already answered, so returning true keeps the WebView from answering
            // it again; the user picks again after granting.
            filePathCallback.onReceiveValue(null);
            return true;
        }

        // Only one upload at a time: an unanswered one is cancelled
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            // With the field cleared, returning false tells the WebView that no chooser was shown.
            this.filePathCallback = null;
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another code, or one that arrives when no upload is waiting, is ignored.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multi-select result comes as ClipData with one Uri per item, while a single pick
            // comes as getData; two chosen images, for example, give a two-element array.
            if (data.getClipData() != null) {
                results = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        // A cancelled picker (not RESULT_OK) or an empty result is answered with null.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    // ─── Camera ──────────────────────────────────────────────────────

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        boolean wantsCamera = false;
        // Any request that includes video capture counts as a camera request. Only video capture
        // is granted back, so audio or other resources in the same request are not granted.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) wantsCamera = true;
        }
        if (!wantsCamera) {
            request.deny();
        } else if (hasPermission(Manifest.permission.CAMERA)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            // Held until onCameraPermissionResult answers it.
            pendingPermissionRequest = request;
            callback.requestPermission(
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    public void onCameraPermissionResult(boolean granted) {
        if (pendingPermissionRequest == null) return;
        if (granted) {
            pendingPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            pendingPermissionRequest.deny();
        }
        pendingPermissionRequest = null;
    }

    // ─── Location ────────────────────────────────────────────────────

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback geoCallback) {
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Either location permission is enough. retain is false, so the grant is not
            // remembered for this origin.
            geoCallback.invoke(origin, true, false);
            return;
        }
        pendingGeoOrigin = origin;
        pendingGeoCallback = geoCallback;
        callback.requestPermission(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    public void onLocationPermissionResult(boolean granted) {
        if (pendingGeoCallback == null) return;
        // The page gets Android's answer as it was given, again with retain false.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
