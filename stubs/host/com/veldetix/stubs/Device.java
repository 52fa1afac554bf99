// Stand-in for the device and its user under Robolectric: lets time pass, finds the game's
// WebView, hands it the page's gmcall:// calls as the page would, reads what the page is sent
// (H5Sdk logs every evalJs), and plays the album and the camera. Used by Launch and the tests.
package com.veldetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Device {

    /** Lets background work run for about 0.6 s while the main looper's clock runs on by 3 s. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The WebView the game is shown in, or null while it is not shown. */
    public static WebView webView(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView webView = findWebView(((ViewGroup) view).getChildAt(i));
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }

    /** The page navigates to a gmcall:// URL; true when the app took the call. */
    public static boolean pageCalls(Activity activity, String url) {
        WebView webView = webView(activity);
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        settle();
        return taken;
    }

    /** Every script the page has been sent so far, in order. */
    public static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("H5Sdk")) {
            if (item.msg.startsWith("evalJs: ")) {
                scripts.add(item.msg.substring(8));
            }
        }
        return scripts;
    }

    /** The album (request 103) or the camera (101) answers with a 4x4 red picture, or cancels. */
    public static void pick(Activity activity, ShadowActivity.IntentForResult request, boolean cancel) {
        if (cancel) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Intent data = new Intent();
        if (request.requestCode == 101) {
            data.putExtra("data", picture);
        } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            Uri uri = Uri.parse("content://media/external/images/media/1");
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            data.setData(uri);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }
}
