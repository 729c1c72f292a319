/*
 * Drives the WebChromeClient that the started activity sets on its WebView by calling its
 * callbacks through Robolectric shadows, and checks three hand-offs from the page to Android. A
 * file input opens a picker for result, and the picker's answer reaches the page's callback. A
 * camera request from the page and a geolocation prompt each wait on the matching Android
 * permission before they are answered. The permission tests first answer request 3001, so the next
 * request read back is the one the page caused.
 */
package com.dalvavio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChromeClientTest extends AppTest {

    /**
     * Read from the shadow on each call, so it is always the client the activity installed during
     * start().
     */
    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void fileInputOpensPickerAndGetsTheFileBack() {
        start();
        List<Uri[]> received = new ArrayList<>();
        // FileChooserParams is abstract, so each of its methods is given a fixed answer; the
        // picker check below expects ACTION_GET_CONTENT, the action createIntent returns here.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };

        // received::add serves as the ValueCallback, so each answer the client delivers, null
        // included, becomes one list entry in call order.
        chrome().onShowFileChooser(webView, received::add, params);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult routes the result back through onActivityResult with this request code, so
        // 1001 must be the code the activity uses for the file picker.
        assertEquals(1001, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/42");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, received.get(0));

        // A second chooser after the first has finished shows the callback slot can be reused; a
        // cancelled picker still calls back exactly once, with null, which is why the list size is
        // 2 and the second entry is null.
        chrome().onShowFileChooser(webView, received::add, params);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    /**
     * Records the client's reply in answer, with null meaning no reply yet; grant keeps only the
     * first resource, which here is always RESOURCE_VIDEO_CAPTURE.
     */
    private static class PageRequest extends PermissionRequest {
        String answer;
        public Uri getOrigin() { return Uri.parse("https://app-portal.example"); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { answer = "granted " + resources[0]; }
        public void deny() { answer = "denied"; }
    }

    @Test
    public void cameraForThePageIsAskedOfAndroidFirst() {
        start();
        answerPermission(3001, true); // the notification prompt at start
        // CAMERA is not yet granted, so the client asks Android and holds the page's request
        // unanswered until request 1002 is answered.
        PageRequest first = new PageRequest();
        chrome().onPermissionRequest(first);
        assertNull(first.answer);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denying 1002 turns into deny() on the held request; granting it, for the second request,
        // turns into grant with the video resource.
        answerPermission(1002, false);
        assertEquals("denied", first.answer);

        PageRequest second = new PageRequest();
        chrome().onPermissionRequest(second);
        answerPermission(1002, true);
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, second.answer);

        // With CAMERA already granted, the request is granted at once, with no Android prompt in
        // between.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageRequest third = new PageRequest();
        chrome().onPermissionRequest(third);
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, third.answer);
    }

    @Test
    public void locationForThePageIsAnsweredAfterTheGrant() {
        start();
        answerPermission(3001, true);
        List<String> answers = new ArrayList<>();
        // The callback records the origin and the allow flag; retain is ignored by this test.
        chrome().onGeolocationPermissionsShowPrompt("https://app-portal.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(0, answers.size());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granting 1003 invokes the held callback exactly once, with allow true for the same
        // origin.
        answerPermission(1003, true);
        assertEquals(List.of("https://app-portal.example true"), answers);
    }
}
