/*
 * Drives the native renderer from GLSurfaceView callbacks on the GL thread. Sizing and drawing
 * happen only while isVisible is true. A size change that arrives while hidden is stored and
 * replayed on the first visible frame, together with the stored path and name. When this renderer
 * has no path or name, onSurfaceChanged takes the model settings from the static values in
 * Moc3Utils.
 */
package com.veldetix.lib.moc3;

import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.veldetix.lib.util.Moc3Utils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer {

    private boolean isVisible;
    /**
     * Set when a size change was deferred and cleared once onDrawFrame replays it. For example, a
     * 1080x1920 change that arrives while hidden is applied on the next visible frame.
     */
    private boolean isChange = false;
    private int mWidth;
    private int mHeight;
    private String path;
    private String name;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i("tag", "onRendererSurfaceCreated");
        // Each new GL context starts the native side and rebuilds its surface resources.
        JniBridgeJava.nativeOnStart();
        JniBridgeJava.nativeOnSurfaceCreated();

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i("tag", "onRendererSurfaceChanged..."+isVisible);
        Log.i("tag", "onSurfaceChanged..." + width + "..." + height);
        if (isVisible){
            // Uses this renderer's own path and name only when both are non-empty. Otherwise it
            // falls back to the Moc3Utils values, including their background.
            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(name)){
                JniBridgeJava.setPathAndName(path, name);
            } else {
                JniBridgeJava.setPathAndName(Moc3Utils.path, Moc3Utils.catalog);
                JniBridgeJava.setBg(Moc3Utils.bgPath);
            }
            JniBridgeJava.nativeOnSurfaceChanged(width, height);
        }  else {
            // remember the size and apply it on the next visible frame
            isChange = true;
            mWidth = width;
            mHeight = height;
        }

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (isVisible){
            // Called on every visible frame before drawing, not only when the surface is created.
            JniBridgeJava.nativeOnSurfaceCreated();
            if (isChange){
                Log.i("TAG", path+"  onDrawFrame  "+ name);
                // The replay passes path and name as stored, with no emptiness check or Moc3Utils
                // fallback as in onSurfaceChanged.
                JniBridgeJava.setPathAndName(path, name);
                JniBridgeJava.nativeOnSurfaceChanged(mWidth, mHeight);
                isChange = false;
            }
            JniBridgeJava.nativeOnDrawFrame();
        }

    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
