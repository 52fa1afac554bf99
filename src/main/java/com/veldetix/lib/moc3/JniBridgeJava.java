/*
 * Loads the native library named by LIBRARY_NAME when the class is first used and declares the
 * native entry points that Java calls for lifecycle, touch, surface and model-setup events.
 * LoadFile reads a whole file into a byte array. It tries the path on the file system first, then
 * as an asset path through the context stored by SetContext, and returns null when both fail.
 * SetContext must therefore run before any asset lookup can succeed.
 */
package com.veldetix.lib.moc3;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JniBridgeJava {

    // get instances
    private static Activity _activityInstance = null;
    private static Context _context = null;
    /**
     * Stores the context used only by LoadFile's asset fallback. Until it is set, that fallback
     * throws a NullPointerException, which the catch logs before returning null.
     */
    public static void SetContext(Context context){
        _context = context;
    }


    private static final String LIBRARY_NAME = "Demo";
    static {
        // Runs once during class initialization, so the native methods below are bound before
        // their first call. A missing library throws UnsatisfiedLinkError here.
        System.loadLibrary(LIBRARY_NAME);
    }

    // CPP-Bridge methods
    public static native void nativeOnStart();
    public static native void nativeOnStop();
    public static native void nativeOnDestroy();
    public static native void nativeOnReStart();

    public static native void nativeOnPause();
    public static native void nativeOnTouchesBegan(float x,float y);
    public static native void nativeOnTouchesEnded(float x,float y);
    public static native void nativeOnTouchesMoved(float x,float y);
    public static native void nativeOnSurfaceCreated();
    public static native void nativeOnSurfaceChanged(int width,int height);
    public static native void nativeOnDrawFrame();
    public static native void startMotion(int soundIndex);
    public static native void setBg(String bgPath);
    public static native void setPathAndName(String path, String name);
    public static native void setActionUnLock(int[] unLock);

    /**
     * The buffer size comes from available(). Any exception, such as a missing file or denied
     * access, is logged and falls through to the asset lookup instead of propagating.
     */
    public static byte[] LoadFile(String filePath) {

        Log.i("LoadFile", "filePath: " + filePath);
        InputStream is = null;
        try {
            File file = new File(filePath);
            is = new FileInputStream(file);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer, 0, size);

            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // fall back to the app's assets
        InputStream is_internal = null;
        // The same filePath is reused as a path inside the app's assets, so a relative name that
        // does not exist on disk can still be found here.
        try{
            is_internal = _context.getAssets().open(filePath);

            int size = is_internal.available();
            byte[] buffer = new byte[size];
            is_internal.read(buffer, 0, size);

            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is_internal != null) {
                try {
                    is_internal.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when both the file read and the asset read threw.
        return null;
    }
}
