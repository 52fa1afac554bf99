/*
 * Holds one shared instance that puts an activity's window into sticky immersive full screen and
 * reports how far a display cutout reaches into the top of a window; both work through the
 * window's decor view.
 */
package com.veldetix.lib.notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Full screen without the status bar, and the height of the display cutout (notch).
 */
public class NotchTools {
    private static final NotchTools sFullScreenTools = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return sFullScreenTools;
    }

    public void fullScreenDontUseStatusForOnWindowFocusChanged(Activity activity) {
        // Sticky immersive hides both system bars until a swipe brings them back for a while; the
        // LAYOUT_ flags lay the content out as if the bars were gone, so it does not shift when
        // they show.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** The cutout's top inset in pixels, 0 without a cutout. */
    public int getNotchHeight(Window window) {
        // DisplayCutout exists from API 28 (P) only; older devices, and a decor view not yet
        // attached (null root insets), give 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                return cutout.getSafeInsetTop();
            }
        }
        return 0;
    }
}
