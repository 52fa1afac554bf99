/*
 * Shows a Live2D model in a GLSurfaceView that renders continuously and is inserted beneath the
 * frame's other children. The screen closes with a slide-down animation on the close button, on a
 * system-dialog close broadcast, or on a "showService" broadcast. Each onResume posts message 0
 * after 500 ms, and the handler then restarts the native side and hands it the model path from the
 * launching intent. onPause cancels pending messages and stops the GL view and the native side, so
 * every resume reloads the model from scratch. Touches go to native code, and a double tap toggles
 * the GL view's zoom.
 */
package com.veldetix.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.NotchBaseActivity;
import com.veldetix.lib.moc3.JniBridgeJava;
import com.veldetix.lib.moc3.MyRenderer;
import com.veldetix.lib.util.Moc3Utils;
import com.veldetix.lib.util.ScreenUtil;

public class NormalLive2dActivity extends NotchBaseActivity {

    private GLSurfaceView _glSurfaceView;
    private MyRenderer _glRenderer;

    private View mPopDialog;
    private String mPath;

    /**
     * The handler is created while the activity is constructed, so it runs its messages on the
     * main thread. It acts only on what 0, the reload, and treats every message as handled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                Log.i("Live2d", "RELOAD");
                // The renderer is hidden before the native start and surface-created calls. It is
                // shown again only after the name, path, background and resumed GL view are in
                // place.
                _glRenderer.setVisible(false);
                // These calls restart what onPause stopped with nativeOnPause and nativeOnStop.
                JniBridgeJava.nativeOnStart();
                JniBridgeJava.nativeOnSurfaceCreated();
                _glRenderer.setName("guixiangbaomao");
                _glRenderer.setPath(mPath);
                JniBridgeJava.setBg("image/pop_live2d_bg.png");
                JniBridgeJava.setPathAndName(mPath, "guixiangbaomao");
                _glSurfaceView.onResume();
                _glRenderer.setVisible(true);
                JniBridgeJava.setActionUnLock(new int[]{-1, -1, 1, 1});
                // Message 4 is posted 20 s after each reload. onPause removes it along with any
                // pending reload.
                mHandler.sendEmptyMessageDelayed(4,20000);
            }
            return true;
        }
    });

    public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action would throw on equals.
            if (intent.getAction().equals("showService")) {
                // A missing extra counts as true, so a bare "showService" broadcast also closes
                // the screen.
                boolean serviceIsVisible = intent.getBooleanExtra("ServiceIsVisible", true);
                Log.i("tag", "serviceIsVisible:" + serviceIsVisible);
                if (serviceIsVisible) {
                    NormalLive2dActivity.this.finish();
                    NormalLive2dActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                }

            } else if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                NormalLive2dActivity.this.finish();
                NormalLive2dActivity.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        }
    }

    private HomeKeyEventBroadCastReceiver homeKeyEventBroadCastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live2d);

        mPopDialog = findViewById(R.id.pop_live2d_dialog);

        // mPath is null when the intent has no "path" extra. The reload passes it unchanged to
        // both the renderer and the native side.
        mPath = getIntent().getStringExtra("path");
        final View dialog = findViewById(R.id.pop_live2d_dialog);

        homeKeyEventBroadCastReceiver = new HomeKeyEventBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("showService");
        // The receiver is registered here and unregistered in onDestroy, which matches the
        // activity's create/destroy lifetime.
        registerReceiver(homeKeyEventBroadCastReceiver, intentFilter);

        // The context is handed to the bridge before the GL view exists and before any native
        // lifecycle call.
        JniBridgeJava.SetContext(this);
        _glSurfaceView = new GLSurfaceView(this);
        // Requests an OpenGL ES 2.0 context. It must be set before setRenderer.
        _glSurfaceView.setEGLContextClientVersion(2);
        _glRenderer = new MyRenderer();
        _glSurfaceView.setRenderer(_glRenderer);
        _glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        FrameLayout content = findViewById(R.id.pop_frame);
        // Index 0 places the GL view beneath the frame's other children.
        content.addView(_glSurfaceView, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NormalLive2dActivity.this.finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });

        // This sets a listener on the same view id as the dialog above, so it replaces the earlier
        // listener.
        mPopDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Writes catalog, background and unlock values matching those the reload sends into static
     * Moc3Utils fields.
     */
    private void updateMoc3Data() {
        Moc3Utils.catalog = "guixiangbaomao";
        Moc3Utils.bgPath = "image/pop_live2d_bg.png";
        Moc3Utils.path = "mPath";
        Moc3Utils.unlock = new int[]{-1, -1, 1, 1};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload runs 500 ms after every resume, including the first one after onCreate.
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null clears every pending message. A pause less than 500 ms after a resume
        // therefore skips that reload entirely.
        mHandler.removeCallbacksAndMessages(null);
        _glSurfaceView.onPause();
        _glRenderer.setVisible(false);
        JniBridgeJava.nativeOnPause();
        JniBridgeJava.nativeOnStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyEventBroadCastReceiver);
        JniBridgeJava.nativeOnDestroy();
    }

    /**
     * These are copies made with obtain, because the framework recycles the MotionEvent it passes
     * in. They are kept to detect a double tap.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A double tap needs an earlier up and down. isScale starts false, so the first
                // double tap scales to 1 (no visible change) and sets it true. The second scales
                // to 2 with pivot Y at a third of the view's Y, then sets it false.
                if (mPreviousUpEvent != null && mCurrentDownEvent != null && ScreenUtil.isConsideredDoubleTap(mPreviousUpEvent, event)) {
                    if (isScale) {
                        _glSurfaceView.setPivotY(_glSurfaceView.getY() / 3);
                        _glSurfaceView.animate()
                                .scaleX(2).scaleY(2)  //设置缩放比例
                                .setDuration(0)
                                .start();
                    } else {
                        _glSurfaceView.setPivotY(_glSurfaceView.getY() / 2);
                        _glSurfaceView.animate()
                                .scaleX(1).scaleY(1)  //设置缩放比例
                                .setDuration(0)
                                .start();
                    }
                    isScale = !isScale;
                }
                mCurrentDownEvent = MotionEvent.obtain(event);
                JniBridgeJava.nativeOnTouchesBegan(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                isMove = true;
                JniBridgeJava.nativeOnTouchesMoved(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // Any touch release hides the pop dialog.
                mPopDialog.setVisibility(View.GONE);
                mPreviousUpEvent = MotionEvent.obtain(event);
                isMove = false;

                JniBridgeJava.nativeOnTouchesEnded(x, y);
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * True when the next double tap should zoom to 2x.
     */
    private boolean isScale = false;
    boolean isMove = false;
}
