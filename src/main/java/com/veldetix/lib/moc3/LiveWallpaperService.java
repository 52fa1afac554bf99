/*
 * Runs the native model renderer as an OpenGL ES 2 live wallpaper. During GL setup the engine
 * reads the saved model description, a JSON string stored under "moc3" in shared preferences. It
 * pushes that model's path, catalog and background into MyRenderer and the native side at setup,
 * on every surface change and whenever the wallpaper becomes visible. Touches go to native code as
 * began, moved or ended. Hiding the wallpaper tears the native model down, showing it rebuilds the
 * model one second later, and destroying the surface stops the model. The inner receiver only
 * records a show flag on the service.
 */
package com.veldetix.lib.moc3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.gson.Gson;
import com.veldetix.lib.bean.Moc3Bean;
import com.veldetix.lib.util.SharedPreferencesUtils;

import site.hanschen.glwallpaperservice.GLWallpaperService;

public class LiveWallpaperService extends GLWallpaperService {

    private MyEngine mMyEngine;
    private MyReceiver mMyReceiver;
    /**
     * Written by MyReceiver from the "show" extra of a received intent; false when that extra is
     * absent.
     */
    private boolean isServiceShow;
    @Override
    protected GLWallpaperService.GLEngine createGLEngine() {
        // Each call replaces the stored reference with the newest engine.
        mMyEngine = new MyEngine();
        return mMyEngine;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("onReceive", intent.getAction());
            isServiceShow = intent.getBooleanExtra("show", false);
        }
    }

    class MyEngine extends GLEngine {

        private MyRenderer _glRenderer;
        private Moc3Bean moc3Bean;
        private Handler mHandler = new Handler();
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i("tag", "onSurfaceChanged");
            _glRenderer.setName(moc3Bean.catalog);
            _glRenderer.setPath(moc3Bean.path);
            JniBridgeJava.setPathAndName(moc3Bean.path, moc3Bean.catalog);
            JniBridgeJava.setBg(moc3Bean.bgPath);
            super.onSurfaceChanged(holder, format, width, height);
        }
        @Override
        protected void setupGLSurfaceView(boolean preserveEGLContextOnPause) {
            Log.i("tag", "setupGLSurfaceView..."+preserveEGLContextOnPause);
            // Stored first so that LoadFile's asset fallback has a context.
            JniBridgeJava.SetContext(LiveWallpaperService.this);
            // GLSurfaceView requires the client version to be set before setRenderer below.
            setEGLContextClientVersion(2);

            JniBridgeJava.nativeOnStart();

            _glRenderer = new MyRenderer();
            String moc3 = SharedPreferencesUtils.getString(getApplicationContext(), "moc3", "{}");
            Log.i("moc3 bean", moc3);
            // Every later callback reads moc3Bean: with no "moc3" saved yet it is an empty Moc3Bean.
            moc3Bean = new Gson().fromJson(moc3, Moc3Bean.class);

            _glRenderer.setName(moc3Bean.catalog);
            _glRenderer.setPath(moc3Bean.path);
            setRenderer(_glRenderer);

            // Renders continuously rather than on request, so onDrawFrame runs every frame while
            // rendering is resumed.
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            JniBridgeJava.setPathAndName(moc3Bean.path, moc3Bean.catalog);
            JniBridgeJava.setBg(moc3Bean.bgPath);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            Log.i("tag", "onSurfaceCreated");
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            Log.i("tag", "onSurfaceDestroyed");
            // Stop and then destroy: the same pair used when the wallpaper is hidden.
            JniBridgeJava.nativeOnStop();
            JniBridgeJava.nativeOnDestroy();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            //触摸的位置相对于整个屏幕
            float x = event.getX();
            float y = event.getY();
            //动作的类型
            switch(event.getAction()){
                //按下事件
                case MotionEvent.ACTION_DOWN:
                    JniBridgeJava.nativeOnTouchesBegan(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    JniBridgeJava.nativeOnTouchesEnded(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    JniBridgeJava.nativeOnTouchesMoved(x, y);
                    break;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.i("tag", "onDestroy");
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log.i("onVisibilityChanged", visible + "..."+getSurfaceHolder().isCreating());
            Log.i("onVisibilityChanged", moc3Bean.toString());
            // Ignores the whole visibility change while the surface holder reports that it is
            // still being created.
            if (!getSurfaceHolder().isCreating()){
                if (visible){
                    // Broadcasts the "showService" action each time the wallpaper becomes visible.
                    LiveWallpaperService.this.sendBroadcast(new Intent("showService"));
                    // restart the native model after a short delay, unless hidden again before
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Destroys the previous native instance first, unless the bean marks
                            // it as already destroyed. Then it hides the renderer so that no frame
                            // is drawn while native state is rebuilt.
                            if (!moc3Bean.isDestroy){
                                JniBridgeJava.nativeOnStop();
                                JniBridgeJava.nativeOnDestroy();
                            }
                            _glRenderer.setVisible(false);

                            // GL setup needs the GL thread, where the context is current.
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    JniBridgeJava.nativeOnStart();
                                    JniBridgeJava.nativeOnSurfaceCreated();
                                }
                            });
                            // GLSurfaceView runs queued events before drawing its next frame, so
                            // the native restart runs before drawing resumes here.
                            _glRenderer.setVisible(true);
                            onResume();
                            // Passes the bean's unlock array to native code once the restart has
                            // been queued.
                            JniBridgeJava.setActionUnLock(moc3Bean.unlock);
                        }
                    }, 1000);
                    // These run at once, before the delayed restart, so the renderer and native
                    // side already hold the current model when the restart fires.
                    _glRenderer.setName(moc3Bean.catalog);
                    _glRenderer.setPath(moc3Bean.path);

                    JniBridgeJava.setPathAndName(moc3Bean.path, moc3Bean.catalog);

                } else {
                    // Cancels any pending restart, so hiding again within the one-second window
                    // keeps the model from coming back. Then it pauses rendering and tears down
                    // the native model.
                    mHandler.removeCallbacksAndMessages(null);
                    _glRenderer.setVisible(false);
                    onPause();
                    JniBridgeJava.nativeOnStop();
                    JniBridgeJava.nativeOnDestroy();

                }
            }

        }
    }
}
