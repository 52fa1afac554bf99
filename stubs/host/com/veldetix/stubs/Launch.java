// Stand-in for the device: starts the app's launcher, MainActivity, under Robolectric with the game
// server stand-in on loopback, and prints what the screen shows (the page loaded, dialogs, toasts,
// activities started). The page calls in -Dcalls (gmcall:// URLs, separated by spaces) are handed to
// the WebView's client in order, as the page would, and what the page is sent back (evalJs) is
// printed. The album and the camera answer with a small picture (-Dpick=cancel: they cancel).
// -Dnetwork=none starts without a network. Run: see README.md.
package com.veldetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetix.game.qwls.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    private int mToasts;
    private int mDialogs;
    private int mScripts;
    private String mUrl;

    @Test
    public void start() throws Exception {
        boolean network = !"none".equals(System.getProperty("network"));
        GameServer server = network ? new GameServer(GameServer.GAME) : null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            if (!network) {
                // Robolectric reports an active network by default. Clearing the active network
                // info makes ConnectivityManager report none, whatever the host machine's own
                // connection.
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 20 && network && Device.webView(activity) == null; i++) {
                Device.settle();
            }
            Device.settle();
            report(activity);
            for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
                if (!call.isEmpty() && Device.webView(activity) != null) {
                    System.out.println("page calls: " + call);
                    Device.pageCalls(activity, call);
                    report(activity);
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void report(MainActivity activity) {
        WebView webView = Device.webView(activity);
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        if (url != null && !url.equals(mUrl)) {
            System.out.println("the game shows: " + url);
        }
        mUrl = url;
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            System.out.println("toast: " + shadowOf(toasts.get(mToasts)).getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogs < dialogs.size(); mDialogs++) {
            System.out.println("dialog: " + texts(dialogs.get(mDialogs).getWindow().getDecorView(), new ArrayList<String>()));
        }
        Intent intent;
        // Under Robolectric a started activity is not run. Its intent is only recorded, and this
        // loop takes each recorded intent off the queue. Here only its class or action, data and
        // extras are printed, where a device would open that screen.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            StringBuilder extras = new StringBuilder();
            for (String key : intent.getExtras() == null ? new ArrayList<String>() : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                extras.append(' ').append(key).append('=').append(value instanceof List ? ((List<?>) value).size() + " items" : value);
            }
            System.out.println("activity started: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                    + (intent.getData() != null ? " " + intent.getData() : "") + extras);
        }
        List<String> scripts = Device.scripts();
        for (; mScripts < scripts.size(); mScripts++) {
            System.out.println("the page is sent: " + scripts.get(mScripts));
        }
        ShadowActivity.IntentForResult request;
        boolean picked = false;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (request.requestCode == 101 || request.requestCode == 103) {
                boolean cancel = "cancel".equals(System.getProperty("pick"));
                System.out.println(cancel ? "the picker is cancelled" : "a 4x4 picture is picked");
                Device.pick(activity, request, cancel);
                picked = true;
            }
        }
        if (picked) {
            Device.settle();
            report(activity);
        }
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
