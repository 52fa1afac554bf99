package com.veldetix.lib.util;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ScreenUtil {
    // ViewConfiguration's double-tap slop (100 dp), taken in pixels: no context is at hand here
    private static final int DOUBLE_TAP_SLOP = 100;

    /**
     * A double tap: the new down comes within the double-tap timeout of the previous up, and
     * within the double-tap slop of it.
     */
    public static boolean isConsideredDoubleTap(MotionEvent previousUp, MotionEvent down) {
        if (down.getEventTime() - previousUp.getEventTime() > ViewConfiguration.getDoubleTapTimeout()) {
            return false;
        }
        float dx = down.getX() - previousUp.getX();
        float dy = down.getY() - previousUp.getY();
        return dx * dx + dy * dy < DOUBLE_TAP_SLOP * DOUBLE_TAP_SLOP;
    }
}
