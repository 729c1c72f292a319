package com.dalvavio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The app's start on this machine, where Robolectric is its host: it starts MainActivity with the
 * launcher intent, runs the main looper for a moment, prints what the screen shows and saves a PNG
 * of the window to target/start.png. When the WebView was told to load a page, it then finishes
 * that page as the WebView would and prints the screen again.
 * Run by the README's start command (mvn -q test -Dtest=Start), which may add:
 *   -Dnotification_url=URL   the extra that a notification tap carries
 *   -Dnetwork=down           no network at start
 *   -Dpress=TEXT             press that button of the dialog shown, and print what follows
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Set before launch so that the activity's first check sees it. Any value but down means
        // up.
        setNetwork(!"down".equals(System.getProperty("network")));
        MainActivity activity = launch(System.getProperty("notification_url")).get();
        runMainLooper();
        printScreen("Start screen", activity);
        savePng(activity, "target/start.png");

        WebView webView = activity.findViewById(R.id.web_view);
        // Read before any press: the URL the start screen told the WebView to load.
        String url = shadowOf(webView).getLastLoadedUrl();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String press = System.getProperty("press");
        // Without a dialog, -Dpress is ignored and the page is finished as usual.
        if (press != null && dialog != null) {
            // Only the positive and negative buttons are matched, and only by their exact text.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && press.contentEquals(button.getText())) button.performClick();
            }
            runMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("Pressed \"" + press + "\": "
                    + (started != null ? "started " + started.getAction() + " " + started.getData()
                    : "no activity started") + ", app finishing: " + activity.isFinishing());
        } else if (url != null && (dialog == null || !dialog.isShowing())) {
            // Robolectric's WebView loads nothing, so the client is told the page finished. This
            // is skipped while a dialog still shows.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            runMainLooper();
            printScreen("Page finished", activity);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only AppInfo warnings and errors are printed, i.e. the outcome of the app-info
            // request.
            if (item.type >= Log.WARN && item.tag.startsWith("AppInfo")) System.out.println("Log " + item.tag + ": " + item.msg);
        }
    }

    /** The host's network: up, a mobile network with internet; down, no active network. */
    public static void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Down leaves no active default network and sets no capabilities.
        shadowOf(manager).setDefaultNetworkActive(up);
        if (up) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // VALIDATED as well as INTERNET, so a check that wants a working connection, not just
            // a configured one, passes.
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        }
    }

    /** Starts MainActivity with the launcher intent, as the launcher does. */
    public static ActivityController<MainActivity> launch(String notificationUrl) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The same extra key that a notification tap carries.
        if (notificationUrl != null) intent.putExtra("notification_url", notificationUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Gives the app-info request its moment, then runs what it posted to the main looper. */
    public static void runMainLooper() throws InterruptedException {
        // About 2 s of real time: 20 rounds of 100 ms, idling after each so that work posted from
        // the request thread runs.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printScreen(String heading, MainActivity activity) {
        StringBuilder out = new StringBuilder("── " + heading + " ──\n");
        if (shown(activity, R.id.loading_overlay)) out.append("Loading overlay\n");
        if (shown(activity, R.id.layout_offline)) {
            out.append("Offline screen: ").append(text(activity, R.id.tv_connection_type)).append('\n');
        }
        if (shown(activity, R.id.layout_error)) {
            out.append("Error screen: ");
            if (shown(activity, R.id.tv_error_code)) out.append(text(activity, R.id.tv_error_code)).append(' ');
            out.append(text(activity, R.id.tv_error_message)).append(" / ")
                    .append(text(activity, R.id.tv_error_desc).replace('\n', ' ')).append(" / ")
                    .append(text(activity, R.id.tv_error_technical)).append('\n');
        }
        // The page counts as shown only once the overlay no longer covers the WebView.
        if (!shown(activity, R.id.loading_overlay) && shown(activity, R.id.web_view)) out.append("Page\n");
        WebView webView = activity.findViewById(R.id.web_view);
        out.append("WebView told to load: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" / ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        System.out.print(out);
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void savePng(MainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out window; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + path);
    }
}
